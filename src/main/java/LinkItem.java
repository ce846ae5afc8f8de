import java.io.InputStream;
import java.net.URL;

/** A behavior that can act as a hotspot link. */
public final class LinkItem extends BaseBehavior
{
    
    public LinkItem(String name, int kind, String href, String label, URL url)
    {
        super(name, kind, null, null);
        this.label = label;
        this.href = href;
        this.url = url;
    }

    public String toString()
    {
        return name + " (" + href + ")";
    }

    /** Sets the handler to be used for all links. */
    public static void setHandler(MessageListener handler)
    {
        LinkItem.handler = handler;
    }
    
    /** Passes the link to the handler, or touches the link URL when there is no label. */
    public void handleEvent(int eventType, Region source)
    {
    	// Only RESULT_ENTERED acts; every other event is ignored.
    	if(eventType != Region.RESULT_ENTERED)
    		return;
    	
    	// With no label, the URL is requested on its own thread and the body is read and thrown
    	// away. Failures are only logged.
    	if(label == null || label.equals(""))
    	{
    		new Thread(new Runnable()
    		{
				public void run()
				{
					InputStream inputstream = null;
					try {
					    // href is resolved against this item's url.
					    URL touchUrl = new URL(getUrl(LinkItem.this), href);
					    inputstream = touchUrl.openStream();
					    do {} while(inputstream.read() != -1);
					    inputstream.close();
					}
					catch(Exception e) {
	    	    		System.err.println("Error touching " + href);
					    if(inputstream != null)
					        try { inputstream.close(); } catch(Exception e2) {}
					}
				}
    		}, "Touch URL").start();
    	}
    	else
    	{
    		// The handler is static and shared by all links. With no handler set, labelled links
    		// do nothing.
    		if(handler != null)
    			handler.onMessage(href, label);
    	}
    }

    public static URL getUrl(LinkItem item)
    {
        return item.url;
    }

    public String href;
    public String label;
    private static MessageListener handler;
    private URL url;
}
