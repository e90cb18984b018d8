/*
 * Stand-in for the media server that MediaServerClient talks to ("MTP/1.1" over TCP), listening
 * on 127.0.0.1 only. It keeps recordings in a folder tree: a recording is a folder holding its
 * .sdp file and one .rtp/.idx pair per medium, as RecordingManager writes them, with an INDEX of
 * chapters and an INFO file of owner, group and mode. Playback and recording run the client's
 * own PlaybackSession and RecordingManager, each answered with the "127.0.0.1/<port>" of its TCP
 * control channel. With user:password given, every request needs that Basic login.
 *
 *   java mms.MediaServer <folder> <port> [user:password]
 */
package mms;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Properties;
import java.util.Random;

import unnamed.PlaybackSession;
import unnamed.RecordingManager;
import unnamed.SessionConfig;
import unnamed.SessionDescription;

public class MediaServer implements Runnable {

    private File root;
    private ServerSocket server;
    private String credentials;
    private Random random = new Random();

    public MediaServer(File root, int port, String credentials) throws IOException {
        this.root = root;
        this.credentials = credentials;
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    public void run() {
        while (!server.isClosed()) {
            try {
                final Socket s = server.accept();
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            handle(s);
                        } catch (Exception e) {
                            System.err.println("MediaServer: " + e);
                        }
                        try {
                            s.close();
                        } catch (IOException e) {
                        }
                    }
                }, "MediaServer request").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuffer b = new StringBuffer();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') b.append((char) c);
        }
        return b.toString();
    }

    private void handle(Socket s) throws Exception {
        InputStream in = s.getInputStream();
        OutputStream out = s.getOutputStream();
        String[] request = readLine(in).split(" ");
        int length = 0;
        String auth = null;
        for (String h = readLine(in); h.length() > 0; h = readLine(in)) {
            if (h.startsWith("Content-length: ")) length = Integer.parseInt(h.substring(16).trim());
            if (h.startsWith("Authorization: Basic ")) auth = new String(java.util.Base64.getDecoder().decode(h.substring(21).trim()));
        }
        byte[] body = new byte[length];
        for (int n = 0; n < length; ) {
            int r = in.read(body, n, length - n);
            if (r < 0) break;
            n += r;
        }
        if (request.length < 3 || !request[0].equals("GET")) {
            reply(out, 400, "Bad request", null);
            return;
        }
        if (credentials != null && !credentials.equals(auth)) {
            reply(out, 401, "Authorization required", null);
            return;
        }
        String target = URLDecoder.decode(request[1], "UTF-8");
        String query = "";
        int q = target.indexOf('?');
        if (q != -1) {
            query = target.substring(q + 1);
            target = target.substring(0, q);
        }
        if (target.indexOf("..") != -1) {
            reply(out, 400, "Bad request", null);
            return;
        }
        String[] args = query.split("&");
        String command = args[0];
        String value = null;
        int eq = command.indexOf('=');
        if (eq != -1) {
            value = command.substring(eq + 1);
            command = command.substring(0, eq);
        }
        File file = new File(root, target.endsWith(".sdp") ? target.substring(0, target.length() - 4) : target);
        File sdp = sdpOf(file);
        try {
            answer(out, command, value, args, target, file, sdp, body);
        } catch (Exception e) {
            reply(out, 450, e.toString(), null);
        }
    }

    private void answer(OutputStream out, String command, String value, String[] args, String target,
                        File file, File sdp, byte[] body) throws Exception {
        if (command.equals("")) {
            if (sdp != null) {
                reply(out, 200, "OK", read(sdp));
            } else if (file.isDirectory()) {
                reply(out, 200, "OK", listing(file, target));
            } else {
                reply(out, 404, "Not found", null);
            }
        } else if (command.equals("dir_exists") || command.equals("test_playback")) {
            boolean found = command.equals("dir_exists") ? file.isDirectory() : sdp != null;
            reply(out, found ? 200 : 404, found ? "OK" : "Not found", null);
        } else if (command.equals("test_recording")) {
            done(out, file.getParentFile().isDirectory() && !file.exists(), "Cannot record here");
        } else if (command.equals("create_dir")) {
            done(out, new File(file, value).mkdir(), "Cannot create " + value);
        } else if (command.equals("rename_dir") || command.equals("rename_recording")) {
            File to = new File(file.getParentFile(), value);
            boolean renamed = !to.exists() && file.renameTo(to);
            if (renamed && sdp != null) new File(to, sdp.getName()).renameTo(new File(to, value + ".sdp"));
            done(out, renamed, "Cannot rename to " + value);
        } else if (command.equals("get_info")) {
            Properties p = info(file, sdp != null);
            long size = 0, date = file.lastModified();
            File[] all = file.listFiles();
            for (int i = 0; sdp != null && i < all.length; i++) size += all[i].length();
            String text = "Owner=" + p.getProperty("Owner") + "\nGroup=" + p.getProperty("Group") + "\nMode="
                + p.getProperty("Mode") + "\nSize=" + size + "\nDate=" + date + "\n";
            reply(out, 200, "OK", text.getBytes());
        } else if (command.equals("set_mode") || command.equals("set_user") || command.equals("set_group")) {
            Properties p = info(file, sdp != null);
            p.put(command.equals("set_mode") ? "Mode" : command.equals("set_user") ? "Owner" : "Group", value);
            FileOutputStream o = new FileOutputStream(new File(file, "INFO"));
            p.store(o, null);
            o.close();
            reply(out, 200, "OK", null);
        } else if (command.equals("get_scopes")) {
            reply(out, 200, "OK", "local\n".getBytes());
        } else if (command.equals("get_random_group")) {
            int port = 40000 + 2 * random.nextInt(5000);
            String group = "unicast".equals(value) ? "127.0.0.1/" + port + "/0"
                : "239.255." + random.nextInt(256) + "." + (1 + random.nextInt(254)) + "/" + port + "/1";
            reply(out, 200, "OK", group.getBytes());
        } else if (command.equals("get_index")) {
            File index = new File(file, "INDEX");
            reply(out, 200, "OK", index.exists() ? read(index) : null);
        } else if (command.equals("put_index")) {
            FileOutputStream o = new FileOutputStream(new File(file, "INDEX"));
            o.write(body);
            o.close();
            reply(out, 200, "OK", null);
        } else if (command.equals("start_playback")) {
            if (sdp == null) {
                reply(out, 404, "Not found", null);
                return;
            }
            SessionConfig config = new SessionConfig(file.getPath(), Integer.MIN_VALUE, -1);
            config.secure = args.length > 1 && args[1].equals("announce=1");
            PlaybackSession playback = new PlaybackSession(new SessionDescription(new String(body)), config);
            reply(out, 200, "OK", ("127.0.0.1/" + playback.getMode()).getBytes());
        } else if (command.equals("start_recording")) {
            SessionConfig config = new SessionConfig(new File(root, target).getPath(), Integer.MIN_VALUE, -1, false);
            RecordingManager recording = new RecordingManager(new SessionDescription(new String(body)), config);
            reply(out, 200, "OK", ("127.0.0.1/" + recording.getLength()).getBytes());
        } else {
            reply(out, 400, "Bad request", null);
        }
    }

    /** The .sdp file of a recording folder, or null for anything else. */
    private static File sdpOf(File dir) {
        File[] all = dir.isDirectory() ? dir.listFiles() : null;
        for (int i = 0; all != null && i < all.length; i++) {
            if (all[i].getName().endsWith(".sdp")) return all[i];
        }
        return null;
    }

    /** Owner, group and mode from the folder's INFO file: a recording gives 969, a folder 457. */
    private static Properties info(File dir, boolean recording) throws IOException {
        Properties p = new Properties();
        p.put("Owner", "nobody");
        p.put("Group", "none");
        p.put("Mode", recording ? "969" : "457");
        File f = new File(dir, "INFO");
        if (f.exists()) {
            FileInputStream in = new FileInputStream(f);
            p.load(in);
            in.close();
        }
        return p;
    }

    /** A folder and its entries as VirtualFile.readObject reads them; bit 0x200 marks a recording. */
    private byte[] listing(File dir, String target) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream o = new ObjectOutputStream(bytes);
        File[] all = dir.listFiles();
        int count = 0;
        for (int i = 0; i < all.length; i++) {
            if (all[i].isDirectory()) count++;
        }
        String base = target.endsWith("/") ? target : target + "/";
        o.writeObject(target);
        o.writeInt(Integer.parseInt(info(dir, false).getProperty("Mode")));
        o.writeInt(count);
        for (int i = 0; i < all.length; i++) {
            if (!all[i].isDirectory()) continue;
            boolean recording = sdpOf(all[i]) != null;
            o.writeObject(base + all[i].getName());
            o.writeInt(Integer.parseInt(info(all[i], recording).getProperty("Mode")) | (recording ? 0x200 : 0));
        }
        o.close();
        return bytes.toByteArray();
    }

    private static byte[] read(File f) throws IOException {
        FileInputStream in = new FileInputStream(f);
        byte[] data = new byte[(int) f.length()];
        for (int n = 0; n < data.length; ) {
            n += in.read(data, n, data.length - n);
        }
        in.close();
        return data;
    }

    private static void done(OutputStream out, boolean ok, String failure) throws IOException {
        reply(out, ok ? 200 : 450, ok ? "OK" : failure, null);
    }

    private static void reply(OutputStream out, int code, String message, byte[] body) throws IOException {
        String head = "MTP/1.1 " + code + " " + message + "\n";
        if (body != null) head += "Content-length: " + body.length + "\n";
        out.write((head + "\n").getBytes());
        if (body != null) out.write(body);
        out.flush();
    }

    public static void main(String[] args) throws Exception {
        MediaServer s = new MediaServer(new File(args[0]), Integer.parseInt(args[1]), args.length > 2 ? args[2] : null);
        System.out.println("Media server on 127.0.0.1:" + s.getPort() + " serving " + args[0]);
        s.run();
    }
}
