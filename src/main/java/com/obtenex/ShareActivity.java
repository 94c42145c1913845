/*
 * Receives content shared from other apps through ACTION_SEND and forwards it to
 * ChatBrowserActivity as a message to send. Plain text goes as is, a vCard is copied into the
 * account folder under the contact's name, and any other stream goes on as a file path.
 * updateContent dispatches on the MIME type and then finishes, so the activity shows nothing
 * itself. The media codes passed on are 0 for text, 1 for images, 5 for video and 6 for other
 * files, vCards included.
 */
package com.obtenex;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Parcelable;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.obtenex.contacts.browser.ChatBrowserActivity;
import com.obtenex.utilities.AppFolders;
import com.obtenex.utilities.UILog;
import com.obtenex.utilities.Utilities;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ShareActivity extends BaseActivity {
    private final static String TAG = "ShareActivity";

    @Override
    public void updateContent() {
        UILog.i(TAG, "updateContent()");
        Intent intent = getIntent();
        String action = intent.getAction();

        // Any other action falls straight through to finish.
        if (Intent.ACTION_SEND.equals(action)) {
            String type = intent.getType();
            UILog.i(TAG, "shared file type: " + type);
            handleSendContent(intent, type);
        }
        // Runs on every path, including the early returns in handleSendContent, so the activity
        // always closes after one dispatch.
        finish();
    }

    private void openChatBrowser(String content, int mediaType) {
        UILog.i(TAG, "openChatBrowser");
        Intent chatBrowserIntent = new Intent(this, ChatBrowserActivity.class);
        chatBrowserIntent.setAction(Intent.ACTION_SEND);
        chatBrowserIntent.putExtra("extra_message_content", content);
        chatBrowserIntent.putExtra("extra_message_type", mediaType);
        // Only text (code 0) counts as non-media. Shared files are marked unencrypted because they
        // come straight from the sending app.
        chatBrowserIntent.putExtra("extra_is_media", mediaType!=0);
        chatBrowserIntent.putExtra("extra_file_is_encrypted", false);
        startActivity(chatBrowserIntent);
    }

    void handleSendContent(Intent intent, String type) {
        if (type != null) {
            if(type.equals("text/x-vcard")) {
                handleSendContact(intent);
            } else {
                // A text/plain share may also carry a stream. Both are then forwarded, each with
                // its own activity start.
                if (type.equals("text/plain")) {
                    String messageContent = intent.getStringExtra(Intent.EXTRA_TEXT);
                    if (messageContent != null) {
                        openChatBrowser(messageContent, 0);
                    }
                }

                Parcelable obj = intent.getParcelableExtra(Intent.EXTRA_STREAM);

                Uri uri = null;

                if (obj != null) {

                    if (obj instanceof Uri) {
                        uri = (Uri) obj;
                    } else {
                        // A Parcelable that is not a Uri is turned into one from its string form.
                        uri = Uri.parse(obj.toString());
                    }

                    if (uri != null) {
                        String path = Utilities.getPathFromUri(uri);

                        // With no direct file path, the content is copied to the temp folder, and
                        // its extension comes from the MIME type, or "txt" when none is known. A
                        // failed copy forwards nothing.
                        if (path == null) {
                            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
                            path = Utilities.copyFileToTmpFolder(uri, extension == null ? "txt" : extension);
                            if(path == null) {
                                return;
                            }
                        }
                        // For example, "image/png" gives 1, "video/mp4" gives 5, and
                        // "application/pdf" gives 6.
                        int mediaType = type.startsWith("image/") ? 1 : type.startsWith("video/") ? 5 : 6;
                        openChatBrowser(path, mediaType);
                    }

                }
            }
        }
    }

    void handleSendContact(Intent intent){
        Uri uri = (Uri)intent.getExtras().get(Intent.EXTRA_STREAM);
        if(uri != null){
            try {
                AssetFileDescriptor vCard = getContentResolver().openAssetFileDescriptor(uri, "r");
                InputStream fis = new BufferedInputStream(vCard.createInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
                String line;
                String formattedName = null;
                String value;
                String charset;
                String encoding;
                while((line = reader.readLine())!=null){
                    // A line whose value itself contains ':' splits into more than two parts and
                    // is skipped.
                    String [] data = line.split(":");
                    if(data.length!=2)
                        continue;
                    // A name is taken from FN lines, or from ORG only while no name has been found
                    // yet. A later FN line overwrites an earlier name, so the last FN wins.
                    if(data[0].startsWith("FN") || (data[0].startsWith("ORG") && TextUtils.isEmpty(formattedName))) {
                        charset = null;
                        encoding = null;
                        // Parameters follow the property name, as in
                        // "FN;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE", where CHARSET and ENCODING
                        // are picked out by key.
                        String [] params = data[0].split(";");
                        for (String param: params) {
                            String [] valPar = param.split("=");
                            if(valPar.length == 2){
                                if(valPar[0].equals("CHARSET")) charset = valPar[1];
                                else if(valPar[0].equals("ENCODING")) encoding = valPar[1];
                            }
                        }
                        value = data[1];
                        if(encoding != null && encoding.equalsIgnoreCase("QUOTED-PRINTABLE")){
                            // soft line breaks: a trailing '=' continues the value on the next line
                            while (value.endsWith("=")){
                                value = value.substring(0, value.length() - 1);
                                String nextLine = reader.readLine();
                                if(nextLine != null) value += nextLine;
                                else break;
                            }
                            byte [] qp = decodeQuotedPrintable(value.getBytes());
                            // The decoded bytes replace the value only when a charset was given
                            // and decoding produced bytes; otherwise the value keeps its
                            // still-encoded text, minus the joined soft breaks.
                            if(qp != null && qp.length != 0 && charset != null){
                                value = new String(qp, charset);
                            }
                        }
                        formattedName = value;
                    }
                }
                reader.close();
                String name;
                // With no name found, a generated ".vcf" name is used instead.
                if(TextUtils.isEmpty(formattedName)) name = Utilities.generateName(".vcf", 0);
                else name = formattedName + ".vcf";
                // the first stream is exhausted by the reader, so the content is read from a fresh descriptor
                fis = new BufferedInputStream(getContentResolver().openAssetFileDescriptor(uri, "r").createInputStream());
                // available() and a single read may cover only part of the stream, so it is read
                // to its end.
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                byte [] buffer = new byte[8192];
                for (int count; (count = fis.read(buffer)) != -1; ) content.write(buffer, 0, count);
                fis.close();
                byte [] vCardContent = content.toByteArray();
                String vCardString = new String(vCardContent);
                String accFolder = AppFolders.getInstance().ACC_FOLDER;
                String vCardPath = accFolder + name;
                // The canonical-path check catches a name such as "../x" that would resolve
                // outside the account folder and replaces it with a generated name.
                if (!isInsideFolder(accFolder, vCardPath)) {
                    vCardPath = accFolder + Utilities.generateName(".vcf", 0);
                }
                // Append is false, so an existing file with the same contact name is overwritten.
                FileOutputStream fos = new FileOutputStream(vCardPath, false);
                fos.write(vCardString.getBytes());
                fos.close();
                openChatBrowser(vCardPath, 6);
            } catch (Exception exc){
                exc.printStackTrace();
            }
        }
    }

    private static boolean isInsideFolder(String folder, String path) throws IOException {
        String base = new File(folder).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        // The separator is added before comparing, so a base "/a/acc" does not accept "/a/acc2/x"
        // as inside.
        return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    private static byte[] decodeQuotedPrintable(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        for (int i = 0; i < bytes.length; ++i) {
            // Each "=XY" pair becomes one byte built from two hex digits, so "=C3=A9" gives the
            // bytes 0xC3 and 0xA9; all other bytes are copied unchanged.
            int b = bytes[i];
            if (b == '=') {
                try {
                    // A "=" too close to the end makes the index run past the array, and the catch
                    // then returns null for the whole value.
                    int u = Character.digit((char) bytes[++i], 16);
                    int l = Character.digit((char) bytes[++i], 16);
                    buffer.write((char) ((u << 4) + l));
                }
                catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
            else {
                buffer.write(b);
            }
        }

        byte [] result = buffer.toByteArray();
        try{
            buffer.close();
        } catch (Exception exc){
            exc.printStackTrace();
        }
        return result;
    }
}
