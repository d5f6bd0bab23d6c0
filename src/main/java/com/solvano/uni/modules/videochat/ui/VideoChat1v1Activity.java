package com.solvano.uni.modules.videochat.ui;

/**
 * 一对一视频聊天
 */
public class VideoChat1v1Activity extends VideoChatGroupActivity {
}
