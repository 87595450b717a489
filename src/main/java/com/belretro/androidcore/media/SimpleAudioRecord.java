/*
 * Wraps one MediaRecorder that the constructor sets to record the microphone as AMR-NB. Callers
 * must follow MediaRecorder's call order: setOutputFile, prepare, start, stop, then release.
 */
package com.belretro.androidcore.media;

import android.media.MediaRecorder;

import java.io.IOException;

/**
 * 简单录音：MediaRecorder 从麦克风录制 AMR-NB
 */
public class SimpleAudioRecord {
	private final MediaRecorder recorder = new MediaRecorder();

	/** 每次返回一个新的录音器；只支持压缩格式（AMR） */
	public static SimpleAudioRecord getInstanse(boolean compressed) {
		return new SimpleAudioRecord();
	}

	private SimpleAudioRecord() {
		// Source before format and format before encoder, as MediaRecorder requires.
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
	}

	public void setOutputFile(String path) {
		recorder.setOutputFile(path);
	}

	public void prepare() throws IOException {
		recorder.prepare();
	}

	public void start() {
		recorder.start();
	}

	/** 上次调用以来的最大振幅 0..32767 */
	public int getMaxAmplitude() {
		return recorder.getMaxAmplitude();
	}

	public void stop() {
		recorder.stop();
	}

	public void release() {
		recorder.release();
	}
}
