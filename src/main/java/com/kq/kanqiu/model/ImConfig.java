/*
 * Chat-room config whose only field is the history list of ImMessage entries.
 */
package com.kq.kanqiu.model;

import com.kq.kanqiu.model.im.ImMessage;

import java.util.List;

/**
 * 聊天室配置 v1/chat_bar
 */
public class ImConfig {
    public List<ImMessage> history;
}
