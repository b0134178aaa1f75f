package portletapp;

import java.io.Serializable;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.RequestScoped;
import javax.faces.context.FacesContext;
import javax.portlet.EventRequest;

/** What the last portlet event carried, taken by the view's action when the event is processed. */
@ManagedBean(name = "eventBean")
@RequestScoped
public class EventBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private String message;

    public String getMessage() {
        return message;
    }

    public void receive() {
        Object request = FacesContext.getCurrentInstance().getExternalContext().getRequest();
        if (request instanceof EventRequest) {
            message = (String) ((EventRequest) request).getEvent().getValue();
        }
    }
}
