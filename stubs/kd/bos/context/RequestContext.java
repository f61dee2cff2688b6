/* Stand-in for the kd.bos platform: the request's user and the client's address (kd.bos.client.url). */
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private long currUserId;

    public static RequestContext get() {
        return CURRENT;
    }

    public String getClientFullContextPath() {
        return System.getProperty("kd.bos.client.url", "http://localhost:8080/ierp/");
    }

    public long getCurrUserId() {
        return currUserId;
    }

    /** Set by the host for the request's user. */
    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }
}
