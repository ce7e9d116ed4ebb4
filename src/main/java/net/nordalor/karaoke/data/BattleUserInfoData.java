/*
 * Plain mutable holder for a battle player's account, level, win and loss record, owned items and
 * ranking list. Nothing here parses or computes values: each field starts at 0 or null and holds
 * whatever a caller last set.
 */
package net.nordalor.karaoke.data;

import java.util.ArrayList;

public class BattleUserInfoData {
	
	private String mobile_member_id;
	private String mobile_member_nickname;
	private int mobile_member_ruby;
	/**
	 * Credit and experience are long, while ruby and the win and loss counts are int.
	 */
	private long mobile_member_credit;
	/**
	 * Kept as a String; nothing in this class interprets it as a date.
	 */
	private String mobile_member_ruby_update;
	private int user_level;
	private long user_exp;
	private int win_count;
	private int lose_count;
	private int total_count;
	/**
	 * Stored on its own; nothing here works it out from win_count, lose_count or total_count, so
	 * all of them must be set together to stay consistent.
	 */
	private int win_ratio;
	
	
	/**
	 * Both lists are null until set, and the setters store the caller's list object without
	 * copying, so changes to that list show through the getters.
	 */
	private ArrayList<BattleItemData> item;
	private ArrayList<RankingData> ranking;
	
	
	public int getWin_ratio() {
		return win_ratio;
	}
	public void setWin_ratio(int win_ratio) {
		this.win_ratio = win_ratio;
	}
	/**
	 * Returns the stored list object itself, or null if setItem was never called.
	 */
	public ArrayList<BattleItemData> getItem() {
		return item;
	}
	public void setItem(ArrayList<BattleItemData> item) {
		this.item = item;
	}
	public int getMobile_member_ruby() {
		return mobile_member_ruby;
	}
	public void setMobile_member_ruby(int mobile_member_ruby) {
		this.mobile_member_ruby = mobile_member_ruby;
	}
	public int getTotal_count() {
		return total_count;
	}
	public void setTotal_count(int total_count) {
		this.total_count = total_count;
	}
	public long getUser_exp() {
		return user_exp;
	}
	public void setUser_exp(long user_exp) {
		this.user_exp = user_exp;
	}
	public String getMobile_member_ruby_update() {
		return mobile_member_ruby_update;
	}
	public void setMobile_member_ruby_update(String mobile_member_ruby_update) {
		this.mobile_member_ruby_update = mobile_member_ruby_update;
	}
	public int getLose_count() {
		return lose_count;
	}
	public void setLose_count(int lose_count) {
		this.lose_count = lose_count;
	}
	public long getMobile_member_credit() {
		return mobile_member_credit;
	}
	public void setMobile_member_credit(long mobile_member_credit) {
		this.mobile_member_credit = mobile_member_credit;
	}
	public int getWin_count() {
		return win_count;
	}
	public void setWin_count(int win_count) {
		this.win_count = win_count;
	}
	public String getMobile_member_id() {
		return mobile_member_id;
	}
	public void setMobile_member_id(String mobile_member_id) {
		this.mobile_member_id = mobile_member_id;
	}
	public int getUser_level() {
		return user_level;
	}
	public void setUser_level(int user_level) {
		this.user_level = user_level;
	}
	public String getMobile_member_nickname() {
		return mobile_member_nickname;
	}
	public void setMobile_member_nickname(String mobile_member_nickname) {
		this.mobile_member_nickname = mobile_member_nickname;
	}
	public ArrayList<RankingData> getRanking() {
		return ranking;
	}
	public void setRanking(ArrayList<RankingData> ranking) {
		this.ranking = ranking;
	}	
	
	
}
