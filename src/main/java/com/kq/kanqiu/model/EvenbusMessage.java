/*
 * Pairs an action string with an untyped payload, so receivers check action before casting object.
 */
package com.kq.kanqiu.model;

/**
 * EventBus 消息：action 和它带的对象
 */
public class EvenbusMessage {
    public String action;
    public Object object;

    public EvenbusMessage(String action, Object object) {
        this.action = action;
        this.object = object;
    }
}
