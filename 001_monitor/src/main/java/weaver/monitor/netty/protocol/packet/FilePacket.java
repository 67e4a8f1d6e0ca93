package weaver.monitor.netty.protocol.packet;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import weaver.monitor.netty.protocol.Command;
import weaver.monitor.netty.protocol.Packet;

/**
 * A whole file with where to put it; the receiver answers with a CallBackPacket carrying taskId
 * and a FileTaskStatusConstant status.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = false)
public class FilePacket extends Packet {
    private String taskId;
    private long fileLength;
    /** directory to write to; the receiver's default when empty */
    private String destPath;
    private String destFileName;
    @ToString.Exclude
    private byte[] content;
    private byte[] callBackByte;

    /**
     * Reads the file's content into the packet.
     */
    public FilePacket(File file) throws IOException {
        this.content = Files.readAllBytes(file.toPath());
    }

    @Override
    public Byte getCommand() {
        return Command.FILE;
    }
}
