package personal.wuyi.client.ssh;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.UserInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

import personal.wuyi.io.IoUtil;
import personal.wuyi.string.FilePathUtil;
import personal.wuyi.time.DateTimeUtil;

/**
 * This is a class used for using ssh to do various file operations dealing with a
 * remote host.<br>
 * <br>Note: Currently, only basic functionalities are supported in this class.
 *
 *
 */
public class SshClient implements AutoCloseable {

    private String host;
    private int port;
    private String username;
    private String password;
    private Session session;

    private Logger logger = Logger.getLogger(getClass());

    private static final String REMOTE_PATH_DELIMITER = "/";

    public SshClient(String host, String username, int port) {
        this.host = host;
        this.port = port;
        this.username = username;
    }

    public SshClient(String host, String username, String passwd, int port) {
        this(host, username, port);

        password = passwd;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String user) {
        username = user;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String passwd) {
        password = passwd;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void buildSession(boolean hostKeyChecking, boolean askPassword) {
        JSch jsch = new JSch();
        try {
            jsch.setKnownHosts("~/.ssh/known_hosts");
            session = jsch.getSession(username, host, port);

            if (askPassword) {
                UserInfo ui = new MyUserInfo();
                session.setUserInfo(ui);
            } else {
                session.setPassword(password);

                if (!hostKeyChecking) {
                    //StrictHostKeyChecking: do not verify the host key when login
                    session.setConfig("StrictHostKeyChecking", "no");
                }
            }

            session.connect();
        } catch (JSchException e) {
            logger.error("Error occurred when build session to " + host, e);
        }
    }

    @Override
    public void close() throws IOException {
        closeSession();
    }

    protected void closeSession() {
        if (session != null) {
            session.disconnect();
        }
    }

    protected ChannelSftp getSftpChannel() {
        return (ChannelSftp) getChannel("sftp");
    }

    /**
     * Allow performing file operation by executing commands similar to the regular ssh client.<br>
     * Examples are: scp -f, scp -t, cp, mv, ls, ..., etc.
     */
    protected ChannelExec getExecChannel() {
        return (ChannelExec) getChannel("exec");
    }

    protected Channel getChannel(String type) {
        Channel channel = null;
        try {
            channel = session.openChannel(type);
            channel.connect();
        } catch (JSchException e) {
            logger.error("Error occurred when get a " + type + " channel", e);
        }
        return channel;
    }

    /**
     * Download a single file from a remote file to a local file.<br>
     * However, it does NOT work when the remote file is a soft link.
     *
     * @param remoteFilePath The remote file path (Note: it is assumed that the remote path is a regular file)
     * @param localFilePath The local file path (Note: it can be a regular file or a directory)
     */
    public void downloadRemoteFileUsingExecChannel(String remoteFilePath, String localFilePath) {
        FileOutputStream fos = null;
        Channel channel = null;
        try {
            String prefix = null;
            if (new File(localFilePath).isDirectory()) {
                prefix = localFilePath + File.separator;
            }

            // exec 'scp -f rfile' remotely, rfile quoted for the remote shell
            String command = "scp -f '" + remoteFilePath.replace("'", "'\\''") + "'";
            channel = session.openChannel("exec");
            ((ChannelExec) channel).setCommand(command);

            // get I/O streams for remote scp
            OutputStream out = channel.getOutputStream();
            InputStream in = channel.getInputStream();

            channel.connect();

            byte[] buf = new byte[1024];

            // send '\0'
            buf[0] = 0;
            out.write(buf, 0, 1);
            out.flush();

            while (true) {
                int ackCode = checkAck(in);
                if (ackCode != 'C') {
                    break;
                }

                // read '0644 '
                in.read(buf, 0, 5);

                long filesize = 0L;
                while (true) {
                    if (in.read(buf, 0, 1) < 0) {
                        // error
                        break;
                    }
                    if (buf[0] == ' ') {
                        break;
                    }
                    filesize = filesize * 10L + (buf[0] - '0');
                }

                String file = null;
                for (int i = 0; ; i++) {
                    in.read(buf, i, 1);
                    if (buf[i] == 0x0a) {
                        file = new String(buf, 0, i);
                        break;
                    }
                }

                // send '\0'
                buf[0] = 0;
                out.write(buf, 0, 1);
                out.flush();

                // read a content of lfile
                fos = new FileOutputStream(prefix == null ? new File(localFilePath)
                        : resolveLocalFile(localFilePath, file));
                int readLength;
                while (true) {
                    if (buf.length < filesize) {
                        readLength = buf.length;
                    } else {
                        readLength = (int) filesize;
                    }

                    readLength = in.read(buf, 0, readLength);
                    if (readLength < 0) {
                        // error
                        break;
                    }

                    // write to the outputstream
                    fos.write(buf, 0, readLength);
                    filesize -= readLength;

                    if (filesize == 0L) {
                        break;
                    }
                }

                fos.close();
                fos = null;

                if (checkAck(in) != 0) {
                    throw new IOException("The remote scp did not confirm the transfer of " + file);
                }

                // send '\0'
                buf[0] = 0;
                out.write(buf, 0, 1);
                out.flush();
            }
        } catch (Exception e) {
            logger.error("Error occurred when download file from remote", e);
        } finally {
            IoUtil.closeOutputStream(fos, logger, "Error occurred when download file from remote");
            if (channel != null) {
                channel.disconnect();
            }
        }
    }

    /**
     * Download a single file from remote file to local file.<br>
     * However, this method does NOT handle soft link properly.
     *
     * @param remoteFilePath The remote file path (Note: it is assumed that the remote path is a regular file)
     * @param localFilePath The local file path (Note: it MUST be a file instead of a directory)
     */
    public void downloadRemoteFileUsingSftpChannel(String remoteFilePath, String localFilePath) {
        ChannelSftp sftp = getSftpChannel();
        try {
            try (InputStream ins = sftp.get(remoteFilePath);
                 OutputStream ous = new FileOutputStream(new File(localFilePath))) {
                IOUtils.copy(ins, ous);
            }
        } catch (Exception e) {
            logger.error("Error occurred when download file from remote", e);
        } finally {
            sftp.disconnect();
        }

    }

    /**
     * Upload a local file to a remote file.
     */
    public void uploadLocalFileToRemote(String localFilePath, String remoteFilePath) {
        ChannelSftp sftp = getSftpChannel();
        try {
            try (InputStream ins = new FileInputStream(new File(localFilePath))) {
                sftp.put(ins, remoteFilePath);
            }
        } catch (Exception e) {
            logger.error("Error occurred when uploading the local file " + localFilePath +
                    " to remote " + remoteFilePath, e);
        } finally {
            sftp.disconnect();
        }
    }

    public void moveRemoteFile(String oriFilePath, String destFilePath) {
        ChannelSftp sftp = getSftpChannel();
        try {
            try (InputStream ins = sftp.get(oriFilePath)) {
                byte[] content = IOUtils.toByteArray(ins);
                sftp.put(new ByteArrayInputStream(content), destFilePath, ChannelSftp.OVERWRITE);
                sftp.rm(oriFilePath);
            }
        } catch (Exception e) {
            logger.error("Error occurred when download file from remote", e);
        } finally {
            sftp.disconnect();
        }
    }

    public boolean isExistRemoteFile(String remoteDirPath, String fileName) {
        List<String> fileNameList = getAllFileNamesInRemoteDirectory(remoteDirPath);
        return fileNameList.contains(fileName);
    }

    public List<String> getAllFileAbsolutePathsInRemoteDirectory(String remoteDirPath) {
        List<String> fileNameList = getAllFileNamesInRemoteDirectory(remoteDirPath);

        if (!remoteDirPath.endsWith(REMOTE_PATH_DELIMITER)) {
            remoteDirPath += REMOTE_PATH_DELIMITER;
        }

        List<String> filePathList = new ArrayList<>();

        for (String filename : fileNameList) {
            filePathList.add(remoteDirPath + filename);
        }

        return filePathList;
    }

    /**
     * Return the names of the files in the remote directory.
     *
     * @param remoteDirPath The remote directory path
     * @return The list of file names
     */
    public List<String> getAllFileNamesInRemoteDirectory(String remoteDirPath) {
        List<String> fileNameList = new ArrayList<>();
        ChannelSftp sftp = getSftpChannel();
        try {
            sftp.cd(remoteDirPath);
            Vector<?> remoteFiles = sftp.ls("*");
            if (remoteFiles != null && !remoteFiles.isEmpty()) {
                for (int i = 0; i < remoteFiles.size(); i++) {
                    // Each entry carries the long listing line (permissions, owner, size,
                    // date, ...) and, apart from it, the name alone, which is kept.
                    fileNameList.add(((ChannelSftp.LsEntry) remoteFiles.get(i)).getFilename());
                }
            }
        } catch (Exception e) {
            logger.error("Error occurred when get a list of file names in the remote directory",
                    e);
        } finally {
            sftp.disconnect();
        }

        return fileNameList;
    }

    /**
     * Download the files under a remote directory into local directory.
     */
    public void downloadDirectory(String remoteDirPath, String localDirPath) {
        if (!remoteDirPath.endsWith(REMOTE_PATH_DELIMITER)) {
            remoteDirPath += REMOTE_PATH_DELIMITER;
        }

        List<String> fileNameList = getAllFileNamesInRemoteDirectory(remoteDirPath);

        for (String filename : fileNameList) {
            logger.debug("downloading: " + filename);
            downloadRemoteFileUsingExecChannel(remoteDirPath + filename,
                    FilePathUtil.concatenateDirectoryPathAndFileName(localDirPath, filename));
        }
    }

    public Timestamp getLastModifiedDateTimeSqlTimestamp(String remoteFilepath) {
        Calendar cal = getLastModifiedDateTimeCalendar(remoteFilepath);
        return new Timestamp(cal.getTimeInMillis());
    }

    public Date getLastModifiedDateTimeSqlDate(String remoteFilepath) {
        Calendar cal = getLastModifiedDateTimeCalendar(remoteFilepath);
        return new Date(cal.getTimeInMillis());
    }

    public java.util.Date getLastModifiedDataTimeUtilDate(String remoteFilepath) {
        Calendar cal = getLastModifiedDateTimeCalendar(remoteFilepath);
        return new java.util.Date(cal.getTimeInMillis());
    }

    /**
     * Return the Calendar object of the last modified Date and Time of the
     * remote file.
     */
    public Calendar getLastModifiedDateTimeCalendar(String remoteFilePath) {
        Calendar cal = Calendar.getInstance();
        SftpATTRS attr = getRemoteFileAttributes(remoteFilePath);

        if (attr != null) {
            // The year ends the string, after a time zone name of any length
            String yearStr = attr.getMtimeString().substring(attr.getMtimeString().length() - 4);
            String monthStr = DateTimeUtil.convertMonthAbbrToNumber(attr.getMtimeString().substring(4, 7));
            String dayStr = attr.getMtimeString().substring(8, 10);
            String hourStr = attr.getMtimeString().substring(11, 13);
            String minuteStr = attr.getMtimeString().substring(14, 16);
            String secondStr = attr.getMtimeString().substring(17, 19);

            // The index of the month starts from 0
            cal.set(Integer.parseInt(yearStr), Integer.parseInt(monthStr) - 1,
                    Integer.parseInt(dayStr), Integer.parseInt(hourStr),
                    Integer.parseInt(minuteStr), Integer.parseInt(secondStr));
            cal.set(Calendar.MILLISECOND, 0);
        }

        return cal;
    }

    public boolean isRemoteDirectory(String remotePath) {
        SftpATTRS attr = getRemoteFileAttributes(remotePath);
        if (attr != null) {
            // drwxr-xr-x
            return attr.getPermissionsString().substring(0, 1).equals("d");
        }

        return false;
    }

    public long getSizeInBytes(String remoteFilePath) {
        SftpATTRS attr = getRemoteFileAttributes(remoteFilePath);
        if (attr != null) {
            return attr.getSize();
        }

        return 0;
    }

    /**
     * Return a SftpATTRS object contains all the attribute information of the
     * given remote file name, or null if it cannot be read.
     */
    protected SftpATTRS getRemoteFileAttributes(String remoteFilePath) {
        ChannelSftp sftp = getSftpChannel();
        try {
            return sftp.lstat(remoteFilePath);
        } catch (Exception e) {
            logger.error("Error occurred when getting the attribute of a remote file: " + remoteFilePath, e);
        } finally {
            sftp.disconnect();
        }

        return null;
    }

    private File resolveLocalFile(String localDirPath, String fileName) throws IOException {
        File dir = new File(localDirPath).getCanonicalFile();
        File target = new File(dir, fileName).getCanonicalFile();
        if (target.equals(dir) || !target.toPath().startsWith(dir.toPath())) {
            throw new IOException("Invalid file name received from remote: " + fileName);
        }
        return target;
    }

    private int checkAck(InputStream in) throws IOException {
        int b = in.read();
        // b may be 0 for success,
        //          1 for error,
        //          2 for fatal error,
        //          -1
        if (b == 0) {
            return b;
        }
        if (b == -1) {
            return b;
        }

        if (b == 1 || b == 2) {
            StringBuilder sb = new StringBuilder();
            int c;
            do {
                c = in.read();
                sb.append((char) c);
            } while (c != '\n');
            if (b == 1) { // error
                logger.error("Error occurred when doing the check ack: " + sb.toString());
            }
            if (b == 2) { // fatal error
                logger.error("Fatal error occurred when doing the check ack: " + sb.toString());
            }
        }
        return b;
    }

}
