/*
 * Names the two causes of a log rollover that are passed to LogfileListener.
 */
package org.brivefen.log;

/**
 * Why a log file was moved aside: START when an appender finds an earlier file at start-up, SIZE
 * when the file grew past its threshold.
 */
public enum RolloverEvent {
	START, SIZE
}
