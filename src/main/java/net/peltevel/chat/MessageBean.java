/*
 * Models one chat message that is parsed from a semicolon-separated string. parseMessage splits
 * out the type, the receive index, the user header and the content. It works out whether the
 * message is a group message, whether it was sent by the logged-in user and whether it was
 * withdrawn. It then calls dealFilePath, which pulls audio or image details into a FileObject.
 * Display helpers build emoji-rich text through EmojiManage and measure text widths, caching both
 * until setMsgContent clears them. copyObject clones the parsed state.
 */
package net.peltevel.chat;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import java.util.ArrayList;

import net.peltevel.MyApplication;
import net.peltevel.main.SessionObject;

public class MessageBean {

    /**
     * Marker in non-text content: dealFilePath only reads the part before it.
     */
    public static final String FILE_ID_SEPRATOR = "{F}";

    public static final int MESSAGE_FROM_ME = 100;
    public static final int MESSAGE_FROM_OTHER = 101;

    /**
     * Type values are read from the first two characters of the raw message.
     */
    public static final int MESSAGE_TYPE_TIME = -1; //时间提示
    public static final int MESSAGE_TYPE_TEXT = 1;
    public static final int MESSAGE_TYPE_AUDIO = 2;
    public static final int MESSAGE_TYPE_IMAGE = 3;
    public static final int MESSAGE_TYPE_FILE = 4;
    public static final int MESSAGE_TYPE_ADDRESS = 5;   //地址

    /**
     * Only copied in this class; it is never assigned from parsed data.
     */
    protected long tabRecId = -1;
    protected int messageFrom = 0;
    protected int messageType = MESSAGE_TYPE_TEXT;
    protected String userId = null;
    protected String userName = null;
    protected String actionTime = null;
    /**
     * Holds the parsed time unchanged, even if actionTime is changed later.
     */
    protected String oriActionTime = null;
    protected String msgContent = null;
    private int unReadCount = 0;

    protected String iconId = null;     //图标ID
    protected boolean fromGroup = false;    //是否来自于群消息
    protected String senderId = null;
    protected String senderName = null;
    protected boolean canceled = false; //是否已经撤消
    /**
     * The text after the comma in the first field. A leading "-" (except in "-1") marks the
     * message as withdrawn and is removed. A leading "s" followed by milliseconds is read by
     * isCanEdit.
     */
    protected String receiveIndex = null;
    protected String hintMessage = null;    //提示信息

    /**
     * Separate "already fetched" flags let a null rich-text result be cached too, so EmojiManage
     * is not called again.
     */
    private boolean isFetchListRichText = false;
    private SpannableString listSpanString = null;

    private boolean isFetchRichText = false;
    private SpannableString spanString = null;
    /**
     * -1 means not measured; only positive values are treated as cached.
     */
    private int textWidth = -1;

    protected int statusForDownload = 0;
    protected FileObject fileObject = null;

    /**
     * Incoming messages start as MESSAGE_FROM_OTHER; parseMessage may switch them to
     * MESSAGE_FROM_ME.
     */
    public static MessageBean getReceiveMessage(String message){
        MessageBean messageBean = new MessageBean(MESSAGE_FROM_OTHER);
        messageBean.parseMessage(message);
        return messageBean;
    }

    public MessageBean(int messageFrom){
        this.messageFrom = messageFrom;
    }

    public int getMessageType(){
        return messageType;
    }

    public String getIconId(){
        return iconId;
    }

    public boolean isFromGroup(){
        return fromGroup;
    }

    public String getSenderId(){
        return senderId;
    }

    public String getSenderName(){
        return senderName;
    }

    public boolean isCanceled(){
        return canceled;
    }

    //消息格式: 类型[,接收序号];用户ID;用户名;时间;;内容
    protected void parseMessage(String message){
        // Example: "01,s1700;u7;Ann;12:00;;hi" gives type 1, receiveIndex "s1700", userId "u7",
        // userName "Ann", actionTime "12:00" and content "hi".
        int index = 0;
        int nextIndex = message.indexOf(";");
        // Without any ";", the whole string is treated as the first field.
        if(nextIndex == -1){
            nextIndex = message.length();
        }
        String indexString = message.substring(index, nextIndex);
        int sep = indexString.indexOf(",");
        if(sep != -1){
            receiveIndex = indexString.substring(sep+1);
            // "-5" becomes receiveIndex "5" and marks the message as withdrawn; "-1" is kept as it
            // is and not treated as withdrawn.
            if(receiveIndex.startsWith("-") && !"-1".equals(receiveIndex)){
                canceled = true;
                receiveIndex = receiveIndex.substring(1);
            }
        }

        try{
            // Only the first two characters are parsed, so "01" and "1," give 1 and "1;" throws.
            // On failure, messageType keeps its previous value, which is TEXT for a new bean.
            String sType = message.substring(0, 2);
            messageType = Integer.parseInt(sType);
        }catch(Exception e){

        }

        // Clamped so that a message with no ";" still yields a valid, empty header.
        index = Math.min(nextIndex + 1, message.length());
        // The header ends at the first ";;", and the content starts right after it.
        nextIndex = message.indexOf(";;", index);
        if(nextIndex == -1){
            nextIndex = message.length();
        }
        String headerInfo = message.substring(index, nextIndex);
        // Missing header fields become empty strings instead of causing an error.
        String[] headers = headerInfo.split(";");
        userId = headers.length > 0 ? headers[0] : "";
        userName = headers.length > 1 ? headers[1] : "";
        actionTime = headers.length > 2 ? headers[2] : "";
        oriActionTime = actionTime;

        // Group form: userId is "$group,name,icon" and userName is "senderId,senderName". If the
        // sender is the logged-in user, the message counts as sent by this user.
        if(userId.length() > 0 && userId.charAt(0) == '$' && userId.indexOf(",") != -1){
            String[] senders = userName.split(",");
            senderId = senders.length > 0 ? senders[0] : "";
            senderName = senders.length > 1 ? senders[1] : "";
            if(SessionObject.getInstance().getLoginId().equals(senderId)){
                messageFrom = MESSAGE_FROM_ME;
            }

            int posStart = userId.indexOf(",");
            int posEnd = userId.lastIndexOf(",");
            // The id is only split when there are two distinct commas. For example, "$g1,Team,ic9"
            // gives userId "$g1", userName "Team" and iconId "ic9". With a single comma, the id is
            // left as it is.
            if(posEnd > posStart){
                userName = userId.substring(posStart+1, posEnd);
                iconId = userId.substring(posEnd+1);
                userId = userId.substring(0, posStart);
            }
            fromGroup = true;
        }else if(userId.length() > 0 && userId.charAt(0) == '#'){
            userId = userId.substring(1);
            senderId = SessionObject.getInstance().getLoginId();
            senderName = SessionObject.getInstance().getUserCnName();
            messageFrom = MESSAGE_FROM_ME;
        }else{
            senderId = userId;
            senderName = userName;
        }

        // Skips the two ";" characters of the separator. If no ";;" was found, the index is
        // clamped to the end and the content is empty.
        index = Math.min(nextIndex + 2, message.length());
        msgContent = message.substring(index);

        // Must run after msgContent and messageType are set, because it reads both.
        dealFilePath();
    }

    public int getMessageFrom(){
        return messageFrom;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getActionTime() {
        return actionTime;
    }

    public String getOriActionTime() {
        return oriActionTime;
    }

    public String getMsgContent() {
        return msgContent;
    }

    /**
     * New content invalidates both rich-text caches and the cached textWidth.
     */
    public void setMsgContent(String msgContent){
        // Clearing the flags as well as the spans forces the next getter to rebuild the rich text
        // from the new content.
        this.msgContent = msgContent;
        textWidth = -1;
        isFetchListRichText = false;
        isFetchRichText = false;
        listSpanString = null;
        spanString = null;
    }

    public int getUnReadCount() {
        return unReadCount;
    }

    public void setUnReadCount(int unReadCount) {
        this.unReadCount = unReadCount;
    }

    public String getHintMessage(){
        return hintMessage;
    }

    protected SpannableString getDraftForList(){
        // Returns null when the conversation has no draft, so callers can fall back to the message
        // text.
        String draft = ChatDraftManage.getInstance().getDraft(userId);
        if(null != draft){
            draft = "[草稿] " + draft;
            SpannableString spanString = EmojiManage.getRichContent(draft, true);
            if(spanString == null){
                spanString = new SpannableString(draft);
            }
            // Characters 0–4 cover "[草稿]", which is coloured red; the rest of the draft keeps its
            // emoji styling.
            spanString.setSpan(new ForegroundColorSpan(Color.parseColor("#D00000")), 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return spanString;
        }
        return null;
    }

    public SpannableString getListSpannableString(){
        // Withdrawn messages have no preview text.
        if(canceled){
            return null;
        }
        // Only text messages are converted. For other types the cached value stays null, so null
        // is returned.
        if(messageType == MESSAGE_TYPE_TEXT && !isFetchListRichText){
            String showContent = msgContent;
            // In group chats the preview is prefixed with "sender: ".
            if(fromGroup && !canceled){
                showContent = senderName + ": " + showContent;
            }
            listSpanString = EmojiManage.getRichContent(showContent, true);
            isFetchListRichText = true;
        }
        return listSpanString;
    }

    public SpannableString getSpannableString(){
        if(canceled){
            return null;
        }
        // Uses the non-list variant of the emoji conversion and caches it separately from the list
        // preview.
        if(messageType == MESSAGE_TYPE_TEXT && !isFetchRichText){
            spanString = EmojiManage.getRichContent(msgContent, false);
            isFetchRichText = true;
        }
        return spanString;
    }

    public int getTextWidth(TextView textView){
        // A cached positive width is returned directly, even if a different TextView is passed.
        if(textWidth > 0){
            return textWidth;
        }
        // spanString is only set once getSpannableString has run for a text message. Until then,
        // the raw text is measured.
        if(spanString != null){
            return getMixedTextWidth(textView);
        }
        // The width is that of the widest line. For example, "ab\nabcd" measures "abcd".
        String[] lines = msgContent.split("\n");
        float width = 0f;
        for(int i = 0; i < lines.length; i++){
            float thisWidth = textView.getPaint().measureText(lines[i]);
            if(thisWidth > width){
                width = thisWidth;
            }
        }
        textWidth = (int)width;
        return textWidth;
    }

    private int getMixedTextWidth(TextView textView){
        int maxWidth = 0;

        String[] lines = msgContent.split("\n");
        for(int i = 0; i < lines.length; i++){
            int thisWidth = 0;
            String thisLine = lines[i];
            // Each entry is a pair: a kind flag and a piece of the line.
            ArrayList<String[]> list = EmojiManage.getEmojiTags(thisLine);
            for(int j = 0; j < list.size(); j++){
                String[] info = list.get(j);

                int modelWidth = 0;

                // Pieces flagged "0", or shorter than three characters, are measured as plain text
                // with the view's paint.
                if("0".equals(info[0]) || info[1].length() < 3){
                    modelWidth = (int)textView.getPaint().measureText(info[1]);
                }else{
                    // The outer first and last characters are removed to form the emoji key. A
                    // known key counts as a fixed 30 dp image, and an unknown one is measured as
                    // text.
                    String key = info[1].substring(1, info[1].length()-1);
                    String cnName = EmojiManage.getEmoCnName(key);

                    if(cnName != null){
                        int size = MyApplication.getDip2Pix(30d);

                        modelWidth = size;
                    }else{
                        modelWidth = (int)textView.getPaint().measureText(info[1]);
                    }
                }

                thisWidth += modelWidth;
            }

            if(thisWidth > maxWidth){
                maxWidth = thisWidth;
            }
        }
        textWidth = maxWidth;
        return textWidth;
    }

    protected void dealFilePath(){
        // Text messages never carry file details.
        if(messageType == MESSAGE_TYPE_TEXT){
            return;
        }
        // Parsing runs at most once per bean; an existing FileObject is kept.
        if(this.fileObject != null){
            return;
        }

        // If the marker is present, only the part before it is examined, and no filePath is set.
        int index = msgContent.indexOf(FILE_ID_SEPRATOR);

        if(index != -1){
            String sTemp = msgContent.substring(0, index);
            int index2 = sTemp.indexOf(";");
            if(index2 != -1){
                // For audio, the part after ";" plus a trailing quote mark becomes param. For an
                // image, the part before ";" becomes param.
                if(messageType == MESSAGE_TYPE_AUDIO){
                    String sParam = sTemp.substring(index2+1)+"\"";
                    fileObject = newFileObject();
                    fileObject.param = sParam;
                }else if(messageType == MESSAGE_TYPE_IMAGE){
                    String sParam = sTemp.substring(0, index2);
                    fileObject = newFileObject();
                    fileObject.param = sParam;
                }
            }
            return;
        }

        // Audio without the marker reads "fileId;param". For example, "f12;3" gives filePath "f12"
        // and param "3\"".
        if(messageType == MESSAGE_TYPE_AUDIO){
            int index2 = msgContent.indexOf(";");
            if(index2 != -1){
                String sParam = msgContent.substring(index2+1)+"\"";
                String sFileId = msgContent.substring(0, index2);
                fileObject = newFileObject();
                fileObject.param = sParam;
                fileObject.filePath = sFileId;
            }
        }else if(messageType == MESSAGE_TYPE_IMAGE){
            // Image without the marker reads "param,path". filePath stays null when nothing
            // follows the comma.
            int index2 = msgContent.indexOf(",");
            if(index2 != -1){
                String sParam = msgContent.substring(0, index2);
                fileObject = newFileObject();
                fileObject.param = sParam;
                if(msgContent.length() > index2+1){
                    fileObject.filePath = msgContent.substring(index2+1);
                }
            }
        }
    }

    public boolean isCanEdit(){
        // The condition is true only for a withdrawn text message not marked as from another user.
        // Only then is the send time in receiveIndex checked.
        if(!(messageFrom == MESSAGE_FROM_OTHER || !canceled || messageType != MESSAGE_TYPE_TEXT)){
            if(receiveIndex != null && receiveIndex.startsWith("s")){
                long time;
                try{
                    time = Long.parseLong(receiveIndex.substring(1));
                }catch(NumberFormatException e){
                    return false;
                }

                long nowTime = System.currentTimeMillis();
                // Editing is allowed up to 600000 ms (10 minutes) after the time stored in
                // receiveIndex. For example, a message stored 9 minutes ago can still be edited.
                if(nowTime - time > 600000){
                    return false;
                }else{
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The rich-text caches and textWidth are not copied, so the copy rebuilds them when needed.
     */
    public static MessageBean copyObject(MessageBean src){
        MessageBean target = new MessageBean(src.messageFrom);
        target.tabRecId = src.tabRecId;
        target.messageFrom = src.messageFrom;
        target.messageType = src.messageType;
        target.iconId = src.iconId;
        target.fromGroup = src.fromGroup;
        target.senderId = src.senderId;
        target.senderName = src.senderName;
        target.canceled = src.canceled;

        target.userId = src.userId;
        target.userName = src.userName;
        target.actionTime = src.actionTime;
        target.oriActionTime = src.oriActionTime;
        target.msgContent = src.msgContent;
        target.hintMessage = src.hintMessage;
        target.unReadCount = src.unReadCount;
        target.receiveIndex = src.receiveIndex;
        target.statusForDownload = src.statusForDownload;
        // The copy gets its own FileObject with the same values, so changing one bean's file
        // fields leaves the other unchanged.
        if(src.fileObject != null){
            FileObject copyFile = target.newFileObject();
            copyFile.filePath = src.fileObject.filePath;
            copyFile.param = src.fileObject.param;
            target.fileObject = copyFile;
        }
        return target;
    }

    /**
     * Also stores the new object in this bean's fileObject field, so callers need not assign it
     * themselves.
     */
    protected FileObject newFileObject(){
        fileObject = new FileObject();
        return fileObject;
    }

    /**
     * Inner (non-static) class: each instance keeps a reference to the bean that created it.
     */
    class FileObject{
        protected String filePath = null;
        protected String param = null;
    }
}
