/*
 * Stand-in for the device framework that MagnifierService is written for. There,
 * WindowManager.LayoutParams has public int zoomX, public int zoomY and public float
 * magnificationFactor, which the system reads to magnify the screen, and copyFrom (what
 * Window.setAttributes calls) copies them like its other fields. The served android-all has none
 * of them, so this program writes a copy of that jar, under the same file name, into the given
 * folder, with the three fields added to LayoutParams and copied at the start of its copyFrom;
 * nothing else changes. It draws nothing: the device's rendering of the magnified screen is not
 * rebuilt. The build runs it before compile, with ASM on the class path:
 *   java -cp <class path> stubs/DeviceFramework.java <android-all jar> <output folder>
 */
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class DeviceFramework {

    private static final String LAYOUT_PARAMS = "android/view/WindowManager$LayoutParams";

    public static void main(String[] args) throws IOException {
        File in = new File(args[0]);
        File out = new File(args[1], in.getName());
        out.getParentFile().mkdirs();
        try (ZipFile jar = new ZipFile(in);
                ZipOutputStream copy = new ZipOutputStream(
                        new BufferedOutputStream(new FileOutputStream(out)))) {
            copy.setLevel(Deflater.BEST_SPEED);
            for (Enumeration<? extends ZipEntry> e = jar.entries(); e.hasMoreElements();) {
                ZipEntry entry = e.nextElement();
                byte[] bytes = jar.getInputStream(entry).readAllBytes();
                if (entry.getName().equals(LAYOUT_PARAMS + ".class")) {
                    bytes = addZoomFields(bytes);
                }
                copy.putNextEntry(new ZipEntry(entry.getName()));
                copy.write(bytes);
            }
        }
    }

    private static byte[] addZoomFields(byte[] layoutParams) {
        ClassReader reader = new ClassReader(layoutParams);
        ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor,
                    String signature, String[] exceptions) {
                MethodVisitor method = super.visitMethod(access, name, descriptor, signature, exceptions);
                if (!name.equals("copyFrom")) {
                    return method;
                }
                return new MethodVisitor(Opcodes.ASM9, method) {
                    @Override
                    public void visitCode() {
                        super.visitCode();
                        copyField("zoomX", "I");
                        copyField("zoomY", "I");
                        copyField("magnificationFactor", "F");
                    }

                    // this.field = o.field
                    private void copyField(String field, String type) {
                        super.visitVarInsn(Opcodes.ALOAD, 0);
                        super.visitVarInsn(Opcodes.ALOAD, 1);
                        super.visitFieldInsn(Opcodes.GETFIELD, LAYOUT_PARAMS, field, type);
                        super.visitFieldInsn(Opcodes.PUTFIELD, LAYOUT_PARAMS, field, type);
                    }
                };
            }

            @Override
            public void visitEnd() {
                super.visitField(Opcodes.ACC_PUBLIC, "zoomX", "I", null, null).visitEnd();
                super.visitField(Opcodes.ACC_PUBLIC, "zoomY", "I", null, null).visitEnd();
                super.visitField(Opcodes.ACC_PUBLIC, "magnificationFactor", "F", null, null).visitEnd();
                super.visitEnd();
            }
        }, 0);
        return writer.toByteArray();
    }
}
