package dk.elvotia.classes;

import com.firebase.client.ServerValue;


public class ChatMessage {
    private String messagefrom;
    private String chatmessage;
    private String messageto;
    /**
     * Defaults to Firebase's server-timestamp placeholder, so each written message gets the
     * server's clock rather than the device's. Read back, it is the number the server put there.
     */
    private  Object serverTime = ServerValue.TIMESTAMP;

    /**
     * Firebase needs this no-argument constructor to build messages from stored data.
     */
    public ChatMessage(){

    }

    public ChatMessage(String chatmessage , String messagefrom , String messageto){
        this.chatmessage = chatmessage;
        this.messagefrom = messagefrom;
        this.messageto = messageto;
    }

    public Object getServerTime() {
        return serverTime;
    }

    public void setServerTime(Object serverTime) {
        this.serverTime = serverTime;
    }

    public void setMessagefrom(String messagefrom) {
        this.messagefrom = messagefrom;
    }

    public void setChatmessage(String chatmessage) {
        this.chatmessage = chatmessage;
    }

    public void setMessageto(String messageto) {
        this.messageto = messageto;
    }

    public String getMessagefrom() {
        return messagefrom;
    }

    public String getChatmessage() {
        return chatmessage;
    }
    public String getMessageto() {
        return messageto;
    }
}
