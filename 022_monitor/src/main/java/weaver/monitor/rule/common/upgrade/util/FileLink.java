package weaver.monitor.rule.common.upgrade.util;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/**
 * A shortcut file (Windows shell link, "name.lnk") and the path it points to: the local base path
 * of its link info. A symbolic link is followed as it is.
 */
public class FileLink {
    private final String realFilename;

    public FileLink(File link) throws Exception {
        if (Files.isSymbolicLink(link.toPath())) {
            realFilename = link.toPath().toRealPath().toString();
            return;
        }
        ByteBuffer lnk = ByteBuffer.wrap(Files.readAllBytes(link.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        if (lnk.getInt(0) != 0x4C) {
            throw new Exception("不是快捷方式文件：" + link);
        }
        int flags = lnk.getInt(0x14);
        // the link target id list (flag HasLinkTargetIDList) comes first, then the link info
        int linkInfo = 0x4C + ((flags & 1) != 0 ? 2 + (lnk.getShort(0x4C) & 0xFFFF) : 0);
        if ((flags & 2) == 0) {
            throw new Exception("快捷方式中没有目标路径：" + link);
        }
        int start = linkInfo + lnk.getInt(linkInfo + 16);
        int end = start;
        while (lnk.get(end) != 0) {
            end++;
        }
        realFilename = new String(lnk.array(), start, end - start, "GBK");
    }

    public String getRealFilename() {
        return realFilename;
    }
}
