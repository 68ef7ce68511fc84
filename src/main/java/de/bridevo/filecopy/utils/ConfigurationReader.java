package de.bridevo.filecopy.utils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Writes and reads the configuration to and from the config file.
 *
 */
public class ConfigurationReader {
    /**
     * A relative name, so it resolves against the working directory.
     */
    private static final String configFile = "FileCopy.xml";

    /**
     * Reads the configuration file. The user can set some default values.
     *
     * @return A configuration object with loaded settings. If anything goes
     *         wrong, all settings are reset to default.
     */
    public static Configuration readConfiguration() {
        // Starts with defaults, so any failure below still returns a usable configuration.
        Configuration config = new Configuration();
        FileInputStream configStream = null;
        try {
            configStream = new FileInputStream(configFile);
            JAXBContext jc = JAXBContext
                    .newInstance(Configuration.class);
            Unmarshaller un = jc.createUnmarshaller();
            // Parse without DTDs and external entities
            XMLInputFactory xif = XMLInputFactory.newInstance();
            // Disabling DTDs and external entities keeps the parser from loading anything the file
            // refers to.
            xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            xif.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
            XMLStreamReader xsr = xif.createXMLStreamReader(configStream);
            // Elements missing from the file keep the defaults of a new Configuration.
            config = (Configuration) un.unmarshal(xsr);
            configStream.close();
        } catch (JAXBException | XMLStreamException e) {
            try {
                configStream.close();
            } catch (IOException e1) {
                // Do nothing
            }
        } catch (IOException e) {
            // Do nothing
        }
        // A missing or unparseable file yields all default settings.
        return config;
    }

    /**
     * Write the configuration to the config file. The user can set default
     * values on the next startup.
     * 
     * @param config
     *            The configuration that should be written.
     */
    public static void writeConfiguration(Configuration config) {
        // Every error is swallowed, so a failed write leaves the settings unsaved without notice.
        OutputStream outStream = null;
        try {
            JAXBContext jContext;
            try {
                jContext = JAXBContext.newInstance(Configuration.class);
                Marshaller m = jContext.createMarshaller();
                // Write prettier
                m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
                // An existing file is truncated and overwritten.
                outStream = new FileOutputStream(configFile);
                m.marshal(config, outStream);
                outStream.close();
            } catch (JAXBException e) {
                // Do nothing, if file cannot be written
            } catch (FileNotFoundException e) {
                // Do nothing, if file cannot be written
            } finally {
                if (outStream != null) {
                    // Closing a second time after the close in the try block has no effect.
                    outStream.close();
                }
            }
        } catch (IOException e) {
            // Do nothing, if file cannot be written
        }
    }
}
