/*
 * Hashes a file's bytes for a scan. Non-class files and archives are streamed once through SHA-1
 * to get the CONTENT hash. When a Java type hash is asked for, a class file is instead read fully
 * into memory and parsed twice with ASM, once as is and once with package names stripped. The two
 * passes fill the plain and the NOPKG_ hash types. Every hash is a lowercase hex SHA-1 kept in a
 * list per type, and FIELD, METHOD and METHOD_SIGNATURE get one entry per member, in class order.
 */
package app.dependency;

import de.schlichtherle.truezip.file.TFile;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Named;

import org.apache.commons.io.IOUtils;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TryCatchBlockNode;

/**
 * Computes the hashes of a file's bytes: SHA-1 of the content, and for a class file the hashes of its Java type.
 */
@Named
public class MetadataHelper {
    private static final String SHA1_ALGORITHM = "SHA-1";

    /** Strips the package from every type name, so that a relocated copy of a class hashes the same. */
    private static final Remapper NO_PACKAGE = new Remapper() {
        @Override
        public String map(String internalName) {
            return internalName.substring(internalName.lastIndexOf('/') + 1);
        }
    };

    /**
     * @param file  the file; for an archive the archive file's own bytes are hashed.
     * @param types the hashes asked for; those of Java types only for class files.
     * @return the hashes by type, each as a list of lowercase hex SHA-1 values.
     * @throws IOException on errors reading the file.
     */
    public Map<HashType, List<String>> computeHashes(TFile file, Set<HashType> types) throws IOException {
        Map<HashType, List<String>> result = new EnumMap<>(HashType.class);
        // {CONTENT} gives 1 > 1, which is false, so the file is just streamed. {CONTENT, TYPE}
        // gives 2 > 1, which is true. An empty set gives 0 > 0, so an empty map is returned after
        // opening the file.
        boolean javaType = file.getName().endsWith(".class") && !file.isArchive()
                && types.size() > (types.contains(HashType.CONTENT) ? 1 : 0);
        // asPlainFile makes an archive's own bytes be read, not its entries. The try block closes
        // the stream on both return paths.
        try (InputStream in = ArchiveSupport.openStream(ArchiveSupport.asPlainFile(file))) {
            if (!javaType) {
                if (types.contains(HashType.CONTENT)) {
                    MessageDigest digest = Digests.newDigest(SHA1_ALGORITHM);
                    byte[] buffer = new byte[8192];
                    // Streaming in 8 KB chunks keeps large files out of memory.
                    for (int read; (read = in.read(buffer)) != -1; ) {
                        digest.update(buffer, 0, read);
                    }
                    result.put(HashType.CONTENT, Collections.singletonList(Digests.toHex(digest.digest())));
                }
                return result;
            }
            // The whole class is buffered because both ClassReader passes below need the bytes.
            byte[] bytes = IOUtils.toByteArray(in);
            if (types.contains(HashType.CONTENT)) {
                result.put(HashType.CONTENT, Collections.singletonList(sha1(bytes)));
            }
            hashJavaType(bytes, null, types, result);
            hashJavaType(bytes, NO_PACKAGE, types, result);
        }
        return result;
    }

    private void hashJavaType(byte[] bytes, Remapper remapper, Set<HashType> types,
                              Map<HashType, List<String>> result) {
        ClassNode node = new ClassNode();
        // SKIP_DEBUG drops line numbers, local variable names and the source file name, so that
        // debug information alone does not change the hashes.
        new ClassReader(bytes).accept(remapper != null ? new ClassRemapper(node, remapper) : node,
                ClassReader.SKIP_DEBUG);
        // The prefix picks the NOPKG_ twin of each constant. valueOf relies on every plain Java
        // type constant in HashType having one.
        String prefix = remapper != null ? "NOPKG_" : "";
        HashType bytecode = HashType.valueOf(prefix + "BYTECODE");
        HashType signature = HashType.valueOf(prefix + "SIGNATURE");
        HashType type = HashType.valueOf(prefix + "TYPE");
        HashType field = HashType.valueOf(prefix + "FIELD");
        HashType method = HashType.valueOf(prefix + "METHOD");
        HashType methodSignature = HashType.valueOf(prefix + "METHOD_SIGNATURE");

        if (types.contains(bytecode)) {
            // With flag 0 the writer computes no frames or maxima, so it re-emits the parsed class
            // without its debug information.
            ClassWriter writer = new ClassWriter(0);
            node.accept(writer);
            put(result, types, bytecode, sha1(writer.toByteArray()));
        }
        // interfaces is a List, so its text looks like "[a/B, c/D]". A class without a superclass
        // prints "null" here.
        String names = node.name + ' ' + node.superName + ' ' + node.interfaces;
        StringBuilder members = new StringBuilder(names);
        put(result, types, type, sha1(node.access + " " + names));
        for (FieldNode fieldNode : node.fields) {
            members.append('\n').append(fieldNode.name).append(' ').append(fieldNode.desc);
            // FIELD includes the access flags, so a change of visibility changes it. The member
            // lines for SIGNATURE leave access out.
            put(result, types, field, sha1(fieldNode.access + " " + fieldNode.name + ' ' + fieldNode.desc));
        }
        for (MethodNode methodNode : node.methods) {
            members.append('\n').append(methodNode.name).append(' ').append(methodNode.desc);
            // Guarded because methodBytes builds a whole class per method, which is skipped when
            // METHOD is not asked for.
            if (types.contains(method)) {
                put(result, types, method, sha1(methodBytes(methodNode)));
            }
            put(result, types, methodSignature, sha1(methodNode.access + " " + methodNode.name + ' ' + methodNode.desc));
        }
        // Hashes the names and supertypes followed by one "name descriptor" line per field and
        // then per method, so reordering members changes this hash.
        put(result, types, signature, sha1(members.toString()));
    }

    /**
     * @return the method's name, descriptor and instructions, written alone into an otherwise empty class.
     */
    private byte[] methodBytes(MethodNode method) {
        ClassWriter writer = new ClassWriter(0);
        // A fixed class name and zero access make the output depend only on the method's name,
        // descriptor and code.
        writer.visit(Opcodes.V1_8, 0, "M", null, null, null);
        MethodVisitor visitor = writer.visitMethod(0, method.name, method.desc, null, null);
        // Abstract and native methods have no instructions, so no code is visited and only the
        // name and descriptor are written.
        if (method.instructions.size() > 0) {
            visitor.visitCode();
            // Try-catch blocks are visited before the instructions whose labels they reference.
            for (TryCatchBlockNode block : method.tryCatchBlocks) {
                block.accept(visitor);
            }
            method.instructions.accept(visitor);
            // The method's own maxima are reused, since the writer was told to compute nothing.
            visitor.visitMaxs(method.maxStack, method.maxLocals);
        }
        visitor.visitEnd();
        return writer.toByteArray();
    }

    /** Keeps the hash under its type, where that type was asked for. */
    private static void put(Map<HashType, List<String>> result, Set<HashType> types, HashType type, String hash) {
        if (!types.contains(type)) {
            return;
        }
        // Lists are created lazily, so types that were not asked for never appear as keys.
        List<String> hashes = result.get(type);
        if (hashes == null) {
            hashes = new ArrayList<>();
            result.put(type, hashes);
        }
        hashes.add(hash);
    }

    private static String sha1(String text) {
        return sha1(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String sha1(byte[] bytes) {
        return Digests.toHex(Digests.newDigest(SHA1_ALGORITHM).digest(bytes));
    }
}
