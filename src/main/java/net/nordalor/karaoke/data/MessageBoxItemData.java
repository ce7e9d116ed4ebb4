package net.nordalor.karaoke.data;

/**
 * Describes one message box entry: its type, image resource id, title, description and button
 * text. The type is one of the two constants declared here. Every field is set in the constructor
 * and can be replaced later through a setter.
 */
public class MessageBoxItemData {
	
	//*** 변수설정
	public static final int MESSAGE_TYPE_RUBY			= 0;
	public static final int MESSAGE_TYPE_MOVIE		= 1;
	
		
	private int msgItemType;
	/**
	 * Held as an int resource id; this class has no image URL field.
	 */
	private int msgItemImageResId;
	private String msgItemTitle;
	private String msgItemDesc;
	private String msgItemBtnText;
	
	/*
	 *	생성자
	 */
	public MessageBoxItemData(int itemType, int imageResId, String itemTitle, String itemDesc, String itemBtnText){
		this.msgItemType = itemType;
		this.msgItemImageResId = imageResId;
		this.msgItemTitle = itemTitle;
		this.msgItemDesc = itemDesc;
		this.msgItemBtnText = itemBtnText;
	}
	
	public int getMsgItemType() {
		return msgItemType;
	}
	public void setMsgItemType(int msgItemType) {
		this.msgItemType = msgItemType;
	}
	public int getMsgItemImageResId() {
		return msgItemImageResId;
	}
	public void setMsgItemImageResId(int msgItemImageResId) {
		this.msgItemImageResId = msgItemImageResId;
	}
	public String getMsgItemTitle() {
		return msgItemTitle;
	}
	public void setMsgItemTitle(String msgItemTitle) {
		this.msgItemTitle = msgItemTitle;
	}
	public String getMsgItemDesc() {
		return msgItemDesc;
	}
	public void setMsgItemDesc(String msgItemDesc) {
		this.msgItemDesc = msgItemDesc;
	}
	public String getMsgItemBtnText() {
		return msgItemBtnText;
	}
	public void setMsgItemBtnText(String msgItemBtnText) {
		this.msgItemBtnText = msgItemBtnText;
	}
}
