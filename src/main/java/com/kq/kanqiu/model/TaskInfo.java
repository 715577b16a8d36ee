package com.kq.kanqiu.model;

/**
 * 任务
 */
public class TaskInfo {
}
