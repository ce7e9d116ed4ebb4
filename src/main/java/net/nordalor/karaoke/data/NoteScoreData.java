/*
 * Groups the per-note scores of one song run under an id, a song number and an overall float
 * score. It can be built empty and filled through setters, or built at once. toString prints a
 * summary of the id, the song number and the list of NoteScore entries.
 */
package net.nordalor.karaoke.data;

import java.util.ArrayList;

public class NoteScoreData {
	String id;
	String songNum;
	float score;
	/**
	 * Holds the caller's list object without copying, so later changes to that list show here.
	 */
	ArrayList<NoteScore>  data;

	/**
	 * Leaves id and songNum null, score 0 and data null until the setters are called.
	 */
	public NoteScoreData() {
	}

	public NoteScoreData(String id, String songNum, float score, ArrayList<NoteScore> data) {
		this.id = id;
		this.songNum = songNum;
		this.score=score;
		this.data = data;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSongNum() {
		return songNum;
	}

	public void setSongNum(String songNum) {
		this.songNum = songNum;
	}

	public float getScore() {
		return score;
	}

	/**
	 * Takes an int argument and widens it into the float field.
	 */
	public void setScore(int score) {
		this.score = score;
	}

	public ArrayList<NoteScore> getData() {
		return data;
	}

	public void setData(ArrayList<NoteScore> data) {
		this.data = data;
	}


	@Override
	public String toString() {
		return "NoteScoreData{" +
				"id='" + id + '\'' +
				", songNum='" + songNum + '\'' +
				", data=" + data +
				'}';
	}
}
