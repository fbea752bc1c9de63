/*
 * Redirects static calls to six LWJGL texture and buffer methods on GL11, GL20 and GL30 so that
 * they call the same-named method on the matching compat class, keeping the descriptor. transform
 * filters a class by the config lists and by its class loader, then pipes the bytes through ASM:
 * ClassReader feeds GlRewriteVisitor, which writes into a ClassWriter and counts each rewritten
 * call. New bytes are returned only when at least one call was rewritten. Otherwise it returns
 * null, which under the ClassFileTransformer contract keeps the class as loaded.
 */
package com.vallalix;

import com.vallalix.shadow.asm.ClassReader;
import com.vallalix.shadow.asm.ClassVisitor;
import com.vallalix.shadow.asm.ClassWriter;
import com.vallalix.shadow.asm.MethodVisitor;
import com.vallalix.shadow.asm.Opcodes;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlCallTransformer implements ClassFileTransformer {

    private static final Logger LOGGER = LoggerFactory.getLogger("GL2VK/Transformer");

    private static final String GL11 = "org/lwjgl/opengl/GL11";
    private static final String GL20 = "org/lwjgl/opengl/GL20";
    private static final String GL30 = "org/lwjgl/opengl/GL30";

    private static final String COMPAT11 = "com/vallalix/gl/GlCompat11";
    private static final String COMPAT20 = "com/vallalix/gl/GlCompat20";
    private static final String COMPAT30 = "com/vallalix/gl/GlCompat30";

    /**
     * Only these names are redirected, and the check runs against all three owners, so
     * GL11.glGenTextures goes to GlCompat11.glGenTextures while any other GL11 method is left as
     * is.
     */
    private static final Set<String> SUPPORTED_METHODS = Set.of(
        "glGenTextures",
        "glBindTexture",
        "glTexImage2D",

        "glGenBuffers",
        "glBindBuffer",
        "glBufferData"
    );

    /**
     * Supplies the deny/allow filtering and the two logging flags read on each transform call.
     */
    private final ModConfig config;

    public GlCallTransformer(ModConfig config) {
        this.config = config;
    }

    @Override
    public byte[] transform(
            ClassLoader loader,
            String className,
            Class<?> classBeingRedefined,
            ProtectionDomain protectionDomain,
            byte[] classfileBuffer)
            throws IllegalClassFormatException {

        // Returning null here and on every other skip path keeps the class bytes the JVM already
        // has.
        if (className == null || classfileBuffer == null) return null;

        // The JVM passes internal names with slashes, while config prefixes use dots, e.g.
        // "net/minecraft/client/Main" becomes "net.minecraft.client.Main".
        String dotName = className.replace('/', '.');

        if (!config.shouldTransform(dotName)) return null;

        // Классы системного, bootstrap и JDK-загрузчиков не трогаем
        if (loader != null && loader != ClassLoader.getSystemClassLoader()) {
            // A null loader is the bootstrap loader, so together with this test only classes from
            // a non-system loader whose class name starts with neither "jdk.internal" nor "sun."
            // are rewritten.
            if (!loader.getClass().getName().startsWith("jdk.internal")
                    && !loader.getClass().getName().startsWith("sun.")) {

                String loaderName = loader.getClass().getName();
                if (loaderName.contains("KnotClassLoader") && isVanillaOrFabric(dotName)) {
                }

                try {
                    ClassReader reader = new ClassReader(classfileBuffer);
                    // COMPUTE_MAXS recomputes stack and local sizes but not frames. The existing
                    // frames stay valid because a rewritten call keeps its descriptor and so its
                    // stack effect.
                    ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);

                    GlRewriteVisitor visitor = new GlRewriteVisitor(writer, className);
                    // EXPAND_FRAMES hands frames to the visitor in expanded form, and the writer
                    // then emits them as it receives them.
                    reader.accept(visitor, ClassReader.EXPAND_FRAMES);

                    // If nothing matched, the bytes built in the writer are thrown away rather
                    // than returned.
                    if (visitor.transformed) {
                        if (config.logTransformedClasses || config.debug) {
                            LOGGER.info("Transformed class: {} ({} GL calls rewritten)",
                                    dotName, visitor.rewriteCount);
                        }
                        return writer.toByteArray();
                    }

                    return null; // класс не изменён
                } catch (Throwable t) {
                    // Any Throwable, including an ASM error on malformed or unexpected bytecode,
                    // is logged and turned into null, so the class still loads unmodified.
                    LOGGER.error("Failed to transform class {}", dotName, t);
                    return null; // при ошибке лучше вернуть null чтобы получить оригинал
                }
            }
        }

        return null;
    }

    /**
     * Prefix test on the dotted name, e.g. "net.fabricmc.loader.api.FabricLoader" returns true and
     * "org.example.Foo" returns false.
     */
    private boolean isVanillaOrFabric(String dotName) {
        return dotName.startsWith("net.minecraft.")
            || dotName.startsWith("com.mojang.")
            || dotName.startsWith("net.fabricmc.")
            || dotName.startsWith("org.lwjgl.")
            || dotName.startsWith("com.vallalix.");
    }

    private static class GlRewriteVisitor extends ClassVisitor {
        private final String className;
        /**
         * Both flags are set during reader.accept and read by transform only after it returns.
         */
        boolean transformed = false;
        int rewriteCount = 0;

        GlRewriteVisitor(ClassVisitor cv, String className) {
            super(Opcodes.ASM9, cv);
            this.className = className;
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String descriptor,
                                        String signature, String[] exceptions) {
            // The wrapped visitor comes from the writer, so each method is still written out; the
            // wrapper only changes method-call instructions.
            MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);

            return new MethodVisitor(Opcodes.ASM9, mv) {
                @Override
                public void visitMethodInsn(int opcode, String owner, String name,
                                            String descriptor, boolean isInterface) {
                    // LWJGL GL entry points are static, so other invoke opcodes pass through
                    // unchanged.
                    if (opcode == Opcodes.INVOKESTATIC) {
                        // Меняем цель вызова на наш Compat класс
                        String targetOwner = null;

                        if (GL11.equals(owner)) {
                            targetOwner = COMPAT11;
                        } else if (GL20.equals(owner)) {
                            targetOwner = COMPAT20;
                        } else if (GL30.equals(owner)) {
                            targetOwner = COMPAT30;
                        }

                        // The compat owner must declare a static method with this exact name and
                        // descriptor, or the call fails at run time; isInterface is passed as
                        // false, treating the owner as a class.
                        if (targetOwner != null && SUPPORTED_METHODS.contains(name)) {
                            // Вызов компат-метода вместо GL.*
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, targetOwner, name, descriptor, false);
                            transformed = true;
                            rewriteCount++;
                            return;
                        }

                    }

                    // Every non-matching instruction reaches the writer with its original owner,
                    // name and interface flag.
                    super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
                }
            };
        }
    }
}
