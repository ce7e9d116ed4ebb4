package net.nordalor.karaoke.data;

/**
 * Mutable pair of an index and the score recorded at that index.
 */
public class NoteScore {

	int index;
	int noteScore;

	public NoteScore(int index, int noteScore) {
		this.index = index;
		this.noteScore = noteScore;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getNoteScore() {
		return noteScore;
	}

	public void setNoteScore(int noteScore) {
		this.noteScore = noteScore;
	}


}
