/*
 * Makes an OkHttp Cookie serializable by writing its fields by hand, since both Cookie fields are
 * transient. Deserializing rebuilds the cookie into clientCookies, and getCookies prefers that
 * over the one given to the constructor.
 */
package lib.okhttp.cookie;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import okhttp3.Cookie;

public class SerializableOkHttpCookies implements Serializable {

    private transient Cookie cookies;
    private transient Cookie clientCookies;

    public SerializableOkHttpCookies(Cookie cookies) {
        this.cookies = cookies;
    }

    public Cookie getCookies() {
        Cookie bestCookies = cookies;
        // After deserialization cookies is null and clientCookies holds the rebuilt cookie; a
        // newly constructed object has only cookies.
        if (clientCookies != null) {
            bestCookies = clientCookies;
        }
        return bestCookies;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // Order and types here must match readObject exactly, so adding a field means changing
        // both.
        out.writeObject(cookies.name());// name
        out.writeObject(cookies.value());// value

        out.writeLong(cookies.expiresAt());// expiresAt
        out.writeObject(cookies.domain());// domain
        out.writeObject(cookies.path());// path

        out.writeBoolean(cookies.secure());// secure
        out.writeBoolean(cookies.httpOnly());// httpOnly
        out.writeBoolean(cookies.hostOnly());// hostOnly
        out.writeBoolean(cookies.persistent());// persistent
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        String name = (String) in.readObject();
        String value = (String) in.readObject();
        long expiresAt = in.readLong();
        String domain = (String) in.readObject();
        String path = (String) in.readObject();
        boolean secure = in.readBoolean();
        boolean httpOnly = in.readBoolean();
        boolean hostOnly = in.readBoolean();
        // Persistent is read only to keep the stream in step; the builder never uses it.
        boolean persistent = in.readBoolean();

        Cookie.Builder builder = new Cookie.Builder()
                .name(name)
                .value(value)
                .expiresAt(expiresAt);
        builder = hostOnly ? builder.hostOnlyDomain(domain) : builder.domain(domain);
        builder = builder.path(path);

        // Secure() and httpOnly() take no argument, so each is applied only when its flag is true.
        if (secure) builder = builder.secure();
        if (httpOnly) builder = builder.httpOnly();

        clientCookies = builder.build();
    }


}
