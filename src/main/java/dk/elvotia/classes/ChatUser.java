/*
 * A conversation partner's id and name, plus a player id.
 */
package dk.elvotia.classes;

/**
 * A user the current user has a conversation with.
 */
public class ChatUser {

    String userId;
    String username;
    /**
     * Starts as "" and, with no setter in this class, stays so unless code in this package assigns
     * it.
     */
    String playerId = "";

    public ChatUser(String userId, String username) {
        this.userId = userId;
        this.username = username;
    }

    public String getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public String getPlayerId() {
        return playerId;
    }
}
