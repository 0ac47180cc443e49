package com.letv.tracker2.enums;

/**
 * Kinds of message. The ordinal travels in a failed message's arg2, so the order must not change;
 * the name starts the file name of an unsent message.
 */
public enum MsgType {
	App, Event, Widget, VideoPlay, MusicPlay, Batch, Environment
}
