package weaver.monitor.util;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.output.CountingOutputStream;

/**
 * Zips like hutool's ZipUtil.zip(zipFile, charset, withSrcDir, filter, srcFiles), in parts: once a
 * part holds splitSize KB, the next files go to a new zip beside it, name_1.zip, name_2.zip…; each
 * part is a zip of its own.
 */
public class HutoolZipUtil {

    /**
     * With withSrcDir a directory's entries begin with its name. The filter leaves out a file, or
     * a directory with all it holds.
     */
    public static File zip(File zipFile, Charset charset, long splitSize, boolean withSrcDir, FileFilter filter, File... srcFiles) {
        try (Parts parts = new Parts(zipFile, charset, splitSize * 1024)) {
            for (File src : srcFiles) {
                parts.add(src, withSrcDir || src.isFile() ? src.getName() : "", filter);
            }
        } catch (IOException e) {
            throw new IllegalStateException("压缩失败: " + zipFile.getAbsolutePath(), e);
        }
        return zipFile;
    }

    private static class Parts implements AutoCloseable {
        private final File first;
        private final Charset charset;
        private final long limit;
        private int index;
        private CountingOutputStream counter;
        private ZipOutputStream out;

        Parts(File first, Charset charset, long limit) throws IOException {
            this.first = first;
            this.charset = charset;
            this.limit = limit;
            if (first.getParentFile() != null) {
                first.getParentFile().mkdirs();
            }
            open(first);
        }

        private void open(File file) throws IOException {
            OutputStream stream = Files.newOutputStream(file.toPath());
            counter = new CountingOutputStream(stream);
            out = new ZipOutputStream(counter, charset);
        }

        void add(File file, String name, FileFilter filter) throws IOException {
            if (!file.exists() || (filter != null && !filter.accept(file))) {
                return;
            }
            if (file.isDirectory()) {
                File[] children = file.listFiles();
                if (!name.isEmpty()) {
                    out.putNextEntry(new ZipEntry(name + "/"));
                    out.closeEntry();
                }
                for (File child : children == null ? new File[0] : children) {
                    add(child, name.isEmpty() ? child.getName() : name + "/" + child.getName(), filter);
                }
                return;
            }
            if (counter.getByteCount() >= limit) {
                out.close();
                String base = first.getName().replaceFirst("\\.zip$", "");
                open(new File(first.getParentFile(), base + "_" + (++index) + ".zip"));
            }
            out.putNextEntry(new ZipEntry(name));
            Files.copy(file.toPath(), out);
            out.closeEntry();
            out.flush();
        }

        @Override
        public void close() throws IOException {
            out.close();
        }
    }
}
