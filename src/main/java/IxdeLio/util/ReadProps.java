/*
 * Loads a properties file from the classpath through this class's class loader and looks up single
 * keys, returning null for null arguments.
 */
package IxdeLio.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ReadProps
{
    public ReadProps(){
    }

    public Properties getProps(String fileName)
    throws IOException{
        if(fileName == null)
            return null;
        Properties props = new Properties();
        ClassLoader loader = this.getClass().getClassLoader();

        // The name is resolved as a classpath resource, not a filesystem path.
        InputStream stream = loader.getResourceAsStream(fileName);
        props.load(stream);
        return props;
   }

    public String getPropsValue(Properties props,String propsName)
    {
        if(props == null || propsName == null)
            return null;
        return props.getProperty(propsName);
    }
}
