/*
 * Checks GlCallTransformer against the compiled testgame/GlGame class, read from the directory
 * named by the testgame.classes system property. staticCalls walks the output with ASM and lists
 * every INVOKESTATIC target. One test uses that list to see which LWJGL GL calls were rewritten to
 * the compat classes and which were left alone. The other test gives the transformer inputs it
 * must skip and expects null, the ClassFileTransformer result for keeping the original bytes.
 */
package com.vallalix;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallalix.shadow.asm.ClassReader;
import com.vallalix.shadow.asm.ClassVisitor;
import com.vallalix.shadow.asm.MethodVisitor;
import com.vallalix.shadow.asm.Opcodes;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class GlCallTransformerTest {
    /**
     * Internal, slash-separated name: the form the transformer receives and the form used to build
     * the .class path.
     */
    private static final String GAME = "testgame/GlGame";

    /**
     * Denies only the net.minecraft prefix, so testgame/GlGame is admitted and each skip below
     * comes from the one input that case changes.
     */
    private final GlCallTransformer transformer = new GlCallTransformer(configWithDenylist("net.minecraft"));
    /** Not the system loader, as for a class that the game's loader defines. */
    private final ClassLoader gameLoader = new URLClassLoader(new URL[0]);

    private static ModConfig configWithDenylist(String prefix) {
        ModConfig config = new ModConfig();
        config.denylist.add(prefix);
        return config;
    }

    static byte[] gameClassBytes() throws IOException {
        return Files.readAllBytes(Path.of(System.getProperty("testgame.classes"), GAME + ".class"));
    }

    /** Each static call in the class as "owner.name". */
    private static List<String> staticCalls(byte[] classBytes) {
        List<String> calls = new ArrayList<>();
        // Flags 0 makes ClassReader visit code, so visitMethodInsn is reached in every method,
        // including GlGame.enableTextures, which is never run.
        new ClassReader(classBytes).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature,
                    String[] exceptions) {
                return new MethodVisitor(Opcodes.ASM9) {
                    @Override
                    public void visitMethodInsn(int opcode, String owner, String method, String desc, boolean itf) {
                        if (opcode == Opcodes.INVOKESTATIC) {
                            calls.add(owner + "." + method);
                        }
                    }
                };
            }
        }, 0);
        return calls;
    }

    @Test
    void listedGlCallsAreRedirectedToTheCompatClasses() throws Exception {
        byte[] rewritten = transformer.transform(gameLoader, GAME, null, null, gameClassBytes());

        List<String> calls = staticCalls(rewritten);
        // Each GL11, GL20 and GL30 call is expected to go to the compat class of the same version,
        // for example GL30.glBufferData to GlCompat30.glBufferData, while glEnable, which is not
        // listed, keeps its LWJGL owner.
        assertTrue(calls.containsAll(List.of(
                "com/vallalix/gl/GlCompat11.glGenTextures",
                "com/vallalix/gl/GlCompat11.glBindTexture",
                "com/vallalix/gl/GlCompat11.glTexImage2D",
                "com/vallalix/gl/GlCompat20.glGenBuffers",
                "com/vallalix/gl/GlCompat20.glBindBuffer",
                "com/vallalix/gl/GlCompat30.glBufferData",
                "org/lwjgl/opengl/GL11.glEnable")), calls.toString());
        // No other org/lwjgl/opengl call may remain; the call list is the failure message, so a
        // mismatch shows what was emitted.
        assertTrue(calls.stream().filter(call -> call.startsWith("org/lwjgl/opengl/"))
                .allMatch(call -> call.equals("org/lwjgl/opengl/GL11.glEnable")), calls.toString());
    }

    @Test
    void skippedClassesKeepTheirBytes() throws Exception {
        byte[] game = gameClassBytes();
        byte[] noGlCalls;
        // This test class's own bytes, resolved next to the class in com/vallalix, contain no
        // LWJGL GL calls.
        try (InputStream in = GlCallTransformerTest.class.getResourceAsStream("GlCallTransformerTest.class")) {
            noGlCalls = in.readAllBytes();
        }

        // Each case differs from the transforming one in a single input: a denied name (a
        // dot-separated prefix matched against a slash-separated name), the system loader in place
        // of the game loader, and a class with no GL calls under a name that is not denied.
        assertNull(transformer.transform(gameLoader, "net/minecraft/client/GlGame", null, null, game));
        assertNull(transformer.transform(ClassLoader.getSystemClassLoader(), GAME, null, null, game));
        assertNull(transformer.transform(gameLoader, "com/example/NoGl", null, null, noGlCalls));
    }
}
