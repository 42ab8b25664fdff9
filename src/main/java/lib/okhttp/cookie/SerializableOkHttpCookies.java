package lib.okhttp.cookie;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import okhttp3.Cookie;

/**
 * Both cookie fields are transient, so only the custom writeObject and readObject below decide the
 * serialized form.
 */
public class SerializableOkHttpCookies implements Serializable {

    private transient Cookie cookies;
    private transient Cookie clientCookies;

    public SerializableOkHttpCookies(Cookie cookies) {
        this.cookies = cookies;
    }

    /**
     * After deserialization only the rebuilt cookie is set, so it wins over the constructor
     * cookie.
     */
    public Cookie getCookies() {
        Cookie bestCookies = cookies;
        if (clientCookies != null) {
            bestCookies = clientCookies;
        }
        return bestCookies;
    }

    /**
     * The field order written here is the format. readObject must read the same order, and
     * changing it breaks data saved earlier.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(cookies.a());// name
        out.writeObject(cookies.b());// value

        out.writeLong(cookies.expiresAt());// expiresAt
        out.writeObject(cookies.f());// domain
        out.writeObject(cookies.g());// path

        out.writeBoolean(cookies.i());// secure
        out.writeBoolean(cookies.h());// httpOnly
        out.writeBoolean(cookies.e());// hostOnly
        out.writeBoolean(cookies.c());// persistent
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
        // persistent is read only to keep the stream aligned. It is not passed to the builder.
        boolean persistent = in.readBoolean();

        Cookie.Builder builder = new Cookie.Builder()
                .a(name)
                .b(value)
                .expiresAt(expiresAt);
        // The hostOnly flag decides which of the two builder calls receives the domain.
        builder = hostOnly ? builder.d(domain) : builder.c(domain);
        builder = builder.e(path);

        if (secure) builder = builder.a();
        if (httpOnly) builder = builder.b();

        clientCookies = builder.build();
    }


}
