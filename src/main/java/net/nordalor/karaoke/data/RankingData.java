/*
 * Plain mutable holder for one ranking row: a song's title and singer, the user's rank, a battle
 * score and a battle song number, each read and written through its own getter and setter with no
 * checks.
 */
package net.nordalor.karaoke.data;

public class RankingData {
    /**
     * Until a setter runs, the two strings are null and the three ints are 0.
     */
    private String Index_Title;
    private String Index_Singer;
    private int    user_ranking;
    private int    battle_score;
    private int    battle_songNo;


    public String getIndex_Title() {
        return Index_Title;
    }

    public void setIndex_Title(String index_Title) {
        Index_Title = index_Title;
    }

    public int getBattle_score() {
        return battle_score;
    }

    public void setBattle_score(int battle_score) {
        this.battle_score = battle_score;
    }


    public String getIndex_Singer() {
        return Index_Singer;
    }

    public void setIndex_Singer(String index_Singer) {
        Index_Singer = index_Singer;
    }

    public int getUser_ranking() {
        return user_ranking;
    }

    public void setUser_ranking(int user_ranking) {
        this.user_ranking = user_ranking;
    }

    public int getBattle_songNo() {
        return battle_songNo;
    }

    public void setBattle_songNo(int battle_songNo) {
        this.battle_songNo = battle_songNo;
    }
}
