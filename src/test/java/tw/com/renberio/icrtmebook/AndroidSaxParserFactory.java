package tw.com.renberio.icrtmebook;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Stands in for Android's default SAXParserFactory (org.apache.harmony.xml.parsers, on native Expat,
 * which the JVM doesn't have). Like Android's, its parsers process namespaces unless told otherwise,
 * so handlers get each element's localName, which the app's XML handlers read. Under Robolectric the
 * JDK's factory is used instead, whose parsers leave localName empty; this one is named in
 * META-INF/services/javax.xml.parsers.SAXParserFactory on the test class path.
 */
public class AndroidSaxParserFactory extends SAXParserFactory {
    /**
     * newDefaultInstance skips the services lookup that names this class. newInstance here would
     * build this factory again and recurse.
     */
    private final SAXParserFactory jdk = SAXParserFactory.newDefaultInstance();

    public AndroidSaxParserFactory() {
        // Namespace-aware by default, as on Android, so handlers receive each element's localName.
        jdk.setNamespaceAware(true);
    }

    @Override
    public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
        // Each parser comes from the JDK factory with the settings made through this wrapper.
        return jdk.newSAXParser();
    }

    @Override
    public void setNamespaceAware(boolean awareness) {
        jdk.setNamespaceAware(awareness);
    }

    @Override
    public boolean isNamespaceAware() {
        return jdk.isNamespaceAware();
    }

    @Override
    public void setFeature(String name, boolean value)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        jdk.setFeature(name, value);
    }

    @Override
    public boolean getFeature(String name)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        return jdk.getFeature(name);
    }
}
