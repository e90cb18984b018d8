/*
 * Performs the client side of RFB connection setup over the given streams and stores what the
 * server reports in serverInfo. handshake runs the steps in the order the protocol fixes: read the
 * server's version, reply with 3.3, read the single security type, authenticate, send the shared
 * flag, then read the framebuffer format and desktop name. The returned object is serverInfo
 * itself, so a caller sets its sharedFlag before calling handshake. Every protocol failure
 * surfaces as an IOException.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class RfbHandshake implements RfbConstants {

    public VncSession serverInfo = new VncSession();
    public DataInputStream input;
    public OutputStream  output;

    public RfbHandshake(DataInputStream input, OutputStream output) {
        this.input = input;
        this.output = output;
    }

    public VncSession handshake(byte [] password, ByteSource source) throws IOException
    {
        readProtocolVersion();
        System.out.println("RFB server supports protocol version " +
            serverInfo.protocolMajor + "." + serverInfo.protocolMinor);

        writeProtocolVersion();
        int securityType = readSecurityType();

        authenticate(securityType, password, source);
        writeClientInit();
        readServerInit();

        return serverInfo;
    } // end handshake

    public void readProtocolVersion() throws IOException
    {
        // The greeting must be exactly 12 bytes: "RFB ", three decimal digits, a dot, three digits
        // and a newline, so "RFB 003.008\n" gives major 3 and minor 8.
        byte[] version = new byte[12];
        input.readFully(version);
        if(!(version[0]=='R' && version[1]=='F' && version[2]=='B'
            && version[3]==' ' && version[4]>='0' && version[4]<='9'
            && version[5]>='0' && version[5]<='9' && version[6]>='0'
            && version[6]<='9' && version[7]=='.' && version[8]>='0'
            && version[8]<='9' && version[9]>='0' && version[9]<='9'
            && version[10]>='0' && version[10]<='9' && version[11]=='\n'))
        {
            throw new IOException("Host is not an RFB server");
        }
        else
        {
            serverInfo.protocolMajor = 100* (version[4] - '0') +
                10 * (version[5] - '0') + (version[6] - '0');
            serverInfo.protocolMinor =  100*(version[8] - '0')
                + 10 * (version[9] - '0') + (version[10] - '0');
        }
    } // end readProtocolVersion

    public void writeProtocolVersion() throws IOException {
        byte [] bytes = new byte[12];
        // The client answers with version 3.3 whatever the server offered, which is why
        // readSecurityType expects one 32-bit type rather than a list.
        String rfc003 = "RFB 003.003\n";
        rfc003.getBytes(0,12,bytes,0);
        output.write(bytes);
    }

    /**
     * Type 1 needs no exchange; any type other than 1 or 2 is only logged, and handshake goes on
     * to client init.
     */
    public void authenticate(int securityType, byte[] password, ByteSource source) throws IOException
    {
        switch (securityType) {
            case 1:
                break;
            case 2:
                byte[] challenge = new byte[16];
                byte[] response = new byte[16];
                input.readFully(challenge);
                // A null password is first requested from source; if that also yields null,
                // authentication stops with an IOException.
                if (password==null)
                {
                    if (source != null)
                        password = source.getPassword();
                    if (password == null)
                        throw new IOException("VNC authentication requires a password");
                }
                byte key[] = password;
                // A password shorter than 8 bytes is zero-padded, so "abc" becomes a, b, c and
                // five zero bytes before it keys the cipher.
                if(password.length < 8) {
                    key = new byte[8];
                    System.arraycopy(password, 0, key, 0, password.length);
                }
                DesCipher des = new DesCipher(key);
                // The 16-byte challenge is encrypted as two 8-byte halves with the same key to
                // form the response.
                des.encrypt(challenge, 0, response, 0);
                des.encrypt(challenge, 8, response, 8);
                output.write(response);
                // The server's 32-bit answer decides the outcome: 0 returns normally, 1 and 2
                // throw with their reasons, and any other value throws as unknown.
                int authenticationResult = input.readInt();
                switch (authenticationResult) {
                case 0:
                    return;
                case 1:
                    throw new IOException("VNC authentication failed - bad password");
                case 2:
                    throw new IOException("VNC authentication failed - too many attempts");
                default:
                    throw new IOException("Unknown VNC authentication result "
                    + authenticationResult);
                }
            default:
                System.err.println("Unknown authentication scheme: " + securityType);             
        }
    }  // end authenticate

    public int readSecurityType()  throws IOException
    {
        int i = input.readInt();
        switch(i)
        {
            case 1:
                break;
            case 2:
                break;
            // Type 0 means the server refused; a 32-bit length and that many bytes of reason text
            // follow, and the text becomes the exception message.
            case 0:
            {
                int j = input.readInt();
                byte[] message = new byte[j];
                input.readFully(message);
                throw new IOException(new String(message, 0));
            }
            default:
                throw new IOException("Unknown authentication scheme from RFB server " + i);
        }
        return i;
    } // end readSecurityType

    public void writeClientInit() throws IOException
    {
        // Sends the sharedFlag already set on serverInfo as a single byte, 1 or 0.
        if (serverInfo.sharedFlag)
            output.write(1);
        else
            output.write(0);
    } // end writeClientInit

    public void readServerInit() throws IOException
    {
        // Fields are read in the fixed wire order of the server's init message; moving any line
        // would misread every later field.
        serverInfo.width        = input.readUnsignedShort();
        serverInfo.height       = input.readUnsignedShort();
        serverInfo.bitsPerPixel = input.readUnsignedByte();
        serverInfo.depth        = input.readUnsignedByte();
        serverInfo.bigEndian   = (input.readUnsignedByte() != 0);
        serverInfo.trueColour  = (input.readUnsignedByte() != 0);
        serverInfo.redMax       = input.readUnsignedShort();
        serverInfo.greenMax     = input.readUnsignedShort();
        serverInfo.blueMax      = input.readUnsignedShort();
        serverInfo.redShift     = input.readUnsignedByte();
        serverInfo.greenShift   = input.readUnsignedByte();
        serverInfo.blueShift    = input.readUnsignedByte();

        // Three padding bytes follow the pixel format and are skipped before the 32-bit name
        // length.
        byte[] dummy = new byte[3];
        input.readFully(dummy);
        int nameLen = input.readInt();
        byte[] name = new byte[nameLen];
        input.readFully(name);
        serverInfo.desktopName      = new String(name, 0);
    } // end readServerInit
}  // end RfbHandshake class
