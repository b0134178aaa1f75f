/*
 * Holds one string in the conversation scope under the EL name conv. begin promotes the injected
 * conversation from transient to long-running so that the value outlives a single request, and
 * isLongRunning lets a page show which state it is in.
 */
package portletapp.cdi;

import java.io.Serializable;

import javax.enterprise.context.Conversation;
import javax.enterprise.context.ConversationScoped;
import javax.inject.Inject;
import javax.inject.Named;

/** A value kept in a CDI conversation: transient, or long-running once begun. */
@Named("conv")
@ConversationScoped
public class ConversationBean implements Serializable {

    private static final long serialVersionUID = 1L;

    @Inject
    private Conversation conversation;

    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void begin() {
        // Calling begin on a conversation that is already long-running throws
        // IllegalStateException, so begin is guarded and a second call does nothing.
        if (conversation.isTransient()) {
            conversation.begin();
        }
    }

    public boolean isLongRunning() {
        return !conversation.isTransient();
    }
}
