/**
 * Receives messages made of a name and a state.
 */
public interface MessageListener {

    /**
     * @param name the name the message refers to
     * @param state the state reported for that name
     */
    public abstract void onMessage(String name, String state);

}
