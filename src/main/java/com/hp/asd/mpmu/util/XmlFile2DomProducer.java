package com.hp.asd.mpmu.util;

import com.hp.asd.mpmu.xml.DocumentBuilderSynchronized;

import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Keeps the DOM of one XML file. The file is parsed on the first getDocument; when the file
 * changes afterwards it is parsed again in the detector's thread, and when the new document
 * differs from the one held the listener is told, outside this object's lock. A change that
 * cannot be parsed (e.g. a file half written) keeps the document held until the next change.
 */
public class XmlFile2DomProducer {

    /**
     * Told when the document of the file has changed; getDocument then returns the new one.
     */
    public interface Listener {
        public void onDocumentChanged(XmlFile2DomProducer producer);
    }

    private final FileChangeDetector detector;
    private final DocumentBuilderSynchronized builder;
    private final Listener listener;
    private Document document = null;

    public XmlFile2DomProducer(FileChangeDetector detector, DocumentBuilderSynchronized builder,
                               Listener listener) {
        this.detector = detector;
        this.builder = builder;
        this.listener = listener;
        detector.addListener(new FileChangeDetector.Listener() {
            public void onFileChanged(FileChangeDetector f) {
                fileChanged();
            }
        });
    }

    /**
     * The document of the file, parsed on the first call; the same object until the file changes.
     */
    public synchronized Document getDocument() throws SAXException, IOException {
        if (document == null)
            document = parse();
        return document;
    }

    private Document parse() throws SAXException, IOException {
        InputStream is = detector.getInputStream();
        try {
            return builder.parse(is, detector.getFile().toURI().toString());
        } finally {
            is.close();
        }
    }

    private void fileChanged() {
        synchronized (this) {
            // Not loaded yet: the first getDocument reads the file as it is then.
            if (document == null)
                return;
        }
        // Parsed outside the lock, so that readers keep the document held meanwhile.
        Document changed;
        try {
            changed = parse();
        } catch (SAXException | IOException e) {
            System.err.println("XmlFile2DomProducer: " + detector.getFile() + " kept as before: " + e);
            return;
        }
        synchronized (this) {
            if (changed.isEqualNode(document))
                return;
            document = changed;
        }
        if (listener != null)
            listener.onDocumentChanged(this);
    }
}
