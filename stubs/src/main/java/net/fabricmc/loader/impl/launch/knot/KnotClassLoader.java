// Stand-in for Fabric Loader's KnotClassLoader (the loader is not served here): loads the game's
// classes and hands each one to the transformer that the mod registered at pre-launch.
package net.fabricmc.loader.impl.launch.knot;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.net.URL;
import java.net.URLClassLoader;

final class KnotClassLoader extends URLClassLoader {

    KnotClassLoader(URL[] gameClasspath, ClassLoader parent) {
        super(gameClasspath, parent);
    }

    /** Reached only for classes the parent does not have: those on the game classpath. */
    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        String internalName = name.replace('.', '/');
        URL url = findResource(internalName + ".class");
        if (url == null) {
            throw new ClassNotFoundException(name);
        }
        try (InputStream in = url.openStream()) {
            byte[] bytes = in.readAllBytes();
            // The part that the JVM's instrumentation plays for a registered transformer.
            ClassFileTransformer transformer = Knot.registeredTransformer();
            // Fabric's KnotClassLoader calls no ClassFileTransformer; this hook exists only in the
            // stub.
            byte[] transformed = transformer == null ? null
                    : transformer.transform(this, internalName, null, null, bytes);
            if (transformed != null) {
                bytes = transformed;
            }
            return defineClass(name, bytes, 0, bytes.length);
        } catch (IOException | IllegalClassFormatException e) {
            throw new ClassNotFoundException(name, e);
        }
    }
}
