package app.reader;

import com.samsung.util.LCDLight;
import com.samsung.util.Vibration;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

public final class BookCanvas extends Canvas
        implements Runnable, CommandListener {

    // Marker that starts an image reference inside the text
    private static final char[] imgPrefix = "fb2img#".toCharArray();
    private static byte[] imageData;

    ScreenLayout renderer = new ScreenLayout();
    int bufferStart;
    int position = 0;
    int maxPosition;
    byte[] buffer;
    private static int textHeight;
    private static int textWidth;
    public String bookId = null;
    static int[] paintCounts = new int[3];
    private static int newlineChar;
    int bookSize;
    long tickCount = 0L;
    long lastActivity;
    boolean unicodeText;
    int mode;
    byte[] scratchBuffer = new byte[2000];
    boolean closeOnRelease;
    int subMode;
    int keyStep;
    Thread thread;
    private int autoType;
    private int autoInterval;
    private boolean autoRunning;
    private boolean tickerPending;
    Image smoothImage;
    int scrollOffset;
    long autoNextTime;
    long autoStartTime;
    private String pendingVerb;
    public static int commandKind;
    static int lightMode;
    int pageEnd;
    int lineEnd;
    Image backBuffer;
    long messageUntil;
    boolean messageFlag;
    String message;
    int repeatAction;
    boolean infoShown;
    private boolean rendering;
    private boolean runByKey;
    private int lastMenuId;

    public BookCanvas() {
        MenuRenderer.charBuf = renderer.chars;
        setFullScreenMode(true);
        int size = BookReaderMidlet.getIntProperty("textblock", 0);
        buffer = new byte[size << 1];

        mode = -1;
        autoRunning = false;
        autoInterval = BookReaderMidlet.getIntProperty("as_int", 10000);
        autoType = BookReaderMidlet.getIntProperty("as_type", 0);

        thread = new Thread(this);

        thread.start();
        this.rendering = false;
    }

    public final String openBook(String bookId) {
        try {
            imageData = null;
            String file = BookReaderMidlet.getProperty(bookId + "file");
            if (file != null) {
                FileLibrary.refreshBookSize(bookId, file);
            }

            repeatAction = 0;
            resetAutoTimer();
            smoothImage = null;

            MenuRenderer.select(0);

            messageUntil = 0L;

            this.bookId = bookId;
            renderer.setFont(BookReaderMidlet.toInt(getPref("font"), 0));
            newlineChar = BookReaderMidlet.toInt(getPref("nl"), 10);
            bookSize = BookReaderMidlet.toInt(getPref("to"), 0)
                    - BookReaderMidlet.toInt(getPref("from"), 0);

            if (bookSize <= 0)
                throw new IllegalArgumentException(
                        "Cannot open book ["
                                + getPref("from")
                                + ", "
                                + getPref("to") + "]");

            bufferStart = -1;
            position = 0;
            boolean isNew = getPref("pos") == null;
            String enc = getPref("enc");
            this.unicodeText = "".equals(enc)
                    || "ucbe".equals(enc);
            seekTo(BookReaderMidlet.toInt(getPref("pos"), 0));

            if (this.bookId == null) {
                BookReaderMidlet.setProperty("lasttext", null);
            } else {
                autoRunning = false;
                autoNextTime = 0L;
                maxPosition = BookReaderMidlet.toInt(getPref("maxpos"), position);
                if (file == null || !isNew) {
                    setEncoding(getPref("enc"));
                }
                BookReaderMidlet.setProperty("lasttext", this.bookId);
                setPref("opentime", "" + System.currentTimeMillis());

                returnToText();

                pageEnd = -1;
                lineEnd = -1;

                lightMode = BookReaderMidlet.getIntProperty("light", 0);
                applyBacklight();
            }
        } catch (Exception exception) {
            setPref("failed", "");
            this.bookId = null;
            BookReaderMidlet.setProperty("lasttext", this.bookId);
            Alert alert = new Alert(
                    Strings.errorTitle,
                    bookId + ":\n" + exception.toString(),
                    null,
                    AlertType.WARNING
            );
            alert.setTimeout(Alert.FOREVER);
            // Queued after any screen the caller asked for, so the alert is not hidden by it.
            BookReaderMidlet.display.setCurrent(BookReaderMidlet.list);
            BookReaderMidlet.display.setCurrent(alert);
        }

        return this.bookId;
    }

    private void collapseSeparators(int start, int length) {
        boolean isUnicode = unicodeText;
        byte[] buf = buffer;
        int breakPos = -1;
        int nlChar = newlineChar;
        int end = start + length;
        int state = 3;

        for (int i = start; i < end; i++) {
            int ch = buf[i] & 255;

            if (isUnicode) {
                if (buf[++i] != 0) {
                    ch = 255;
                }
            }

            if (ch == nlChar) {
                if (state == 3) {
                    state = 2;
                    breakPos = i;
                } else {
                    state = 1;
                }
            } else {
                // a single line break inside a paragraph becomes a space
                if (ch > 32 && state == 2) {
                    if (isUnicode) {
                        --breakPos;
                    }

                    buf[breakPos] = (byte) 32;
                }

                state = 3;
            }
        }
    }

    private void swapBytePairs(int i, int length) {
        for (; length > 0; i += 2) {
            byte b = buffer[i];
            buffer[i] = buffer[i + 1];
            buffer[i + 1] = b;
            length -= 2;
        }
    }

    private void setEncoding(String encoding) {
        ScreenLayout.customChars = null;
        this.unicodeText = false;
        if (encoding == null || "".equals(encoding)
                || "ucbe".equals(encoding)) {
            this.unicodeText = encoding != null;
        } else {
            ScreenLayout.customChars = FileLibrary.loadEncoding(encoding);
            if (ScreenLayout.customChars == null) {
                encoding = null;
            }
        }

        if ("ucbe".equals(encoding)
                != "ucbe".equals(getPref("enc"))) {
            this.swapBytePairs(0, this.buffer.length);
        }

        if (this.unicodeText && this.renderer.fontInfo[0] != 1) {
            this.renderer.changeFont(0, true);
        }

        setPref("enc", encoding);
        this.renderer.setCharMode(true, this.unicodeText);
    }

    public final void askPassword() {
        String password = BookReaderMidlet.getProperty("password");
        // plain PASSWORD when not all digits
        int constraints = TextField.PASSWORD | TextField.NUMERIC;

        for (int i = 0; i < password.length(); i++) {
            if (password.charAt(i) < '0' || password.charAt(i) > '9') {
                constraints -= TextField.NUMERIC;
                break;
            }
        }

        this.createTextBox(Strings.passwordTitle, "", constraints, -1).removeCommand(BookReaderMidlet.backCommand);
    }

    private boolean searchText(String text, boolean repeat) {
        if (text.length() == 0) {
            return false;
        } else {
            boolean caseSensitive;
            byte[] searchBytes;
            if (this.unicodeText) {
                caseSensitive = true;
                searchBytes = new byte[text.length() * 2];

                for (int i = 0; i < text.length(); ++i) {
                    char ch = text.charAt(i);
                    searchBytes[i * 2] = (byte) (ch & 255);
                    searchBytes[i * 2 + 1] = (byte) (ch >> 8 & 255);
                }
            } else {
                caseSensitive = BookReaderMidlet.getProperty("search_casesens") != null;
                if (encodeChars(text, new byte[text.length() * 2], 0, true)) {
                    // a character outside the table stands in no 8-bit text
                    return false;
                }
                searchBytes = new byte[text.length()];
                encodeChars(text, searchBytes, 0, true);
            }

            byte[] lowerCase = BookReaderMidlet.lowerCase;

            if (!caseSensitive) {
                for (int i = 0; i < searchBytes.length; ++i) {
                    searchBytes[i] = (byte) (255 & lowerCase[255 & searchBytes[i]]);
                }
            }

            boolean fromStart = !repeat
                    && BookReaderMidlet.getProperty("search_from0") != null;
            boolean wrap = !fromStart
                    && BookReaderMidlet.getProperty("search_wrap") != null;
            int matched = 0;
            int start = fromStart ? 0 : this.position;
            int pos = start + 1;
            int end = this.bookSize;
            byte[] buffer = this.buffer;
            int loaded = 0;
            int index = 0;

            while (true) {
                if (pos >= end) {
                    // wrap around once and search up to the start position
                    if (!wrap || end != this.bookSize) {
                        break;
                    }
                    matched = 0;
                    pos = 0;
                    end = start;
                }

                if (index >= loaded || index < 0) {
                    this.seekTo(pos);
                    loaded = this.bookSize - this.bufferStart;
                    if (loaded > buffer.length) {
                        loaded = buffer.length;
                    }

                    index = pos - this.bufferStart;
                }

                byte current = buffer[index];
                if (!caseSensitive) {
                    current = lowerCase[255 & current];
                }
                if (current == searchBytes[matched]) {
                    ++matched;
                    if (matched == searchBytes.length) {
                        break;
                    }
                } else if (matched > 0) {
                    // start again one byte after where the partial match began
                    pos -= matched;
                    index -= matched;
                    matched = 0;
                }
                ++pos;
                ++index;
            }

            boolean found = false;
            if (matched == searchBytes.length) {
                start = pos - matched + 1;
                found = true;
            } else {
                this.seekTo(start);
            }
            this.seekTo(start);
            return found;
        }
    }

    private void checkPassword(TextBox textBox) {
        if (textBox.getString().equals(BookReaderMidlet.getProperty("password"))) {
            if (bookId != null)
                BookReaderMidlet.display.setCurrent(this);
            else
                BookReaderMidlet.instance.showLibrary();
            return;
        } else if (!Strings.wrongPassword.equals(textBox.getTitle())) {
            // MicroEmulator's TextBox drops its ticker: the title marks the first wrong try
            textBox.setString("");
            textBox.setTicker(new Ticker(Strings.wrongPassword));
            textBox.setTitle(Strings.wrongPassword);
        } else {
            BookReaderMidlet.exitApp();
        }
    }

    private void addBookmark(String title) {
        int index;
        for (index = 0; getPref("" + index) != null; ++index) {
        }

        setPref("" + index, Integer.toString(position) + ":" + title);
        BookReaderMidlet.display.setCurrent(this);
        this.showMessage(Strings.positionSaved);
    }

    public final void commandAction(Command command, Displayable displayable) {
        // A command picked from the host's soft-key menu reaches the list before it is shown again.
        if (!displayable.isShown() && displayable != BookReaderMidlet.list) return;

        if (command == BookReaderMidlet.deleteCommand && BookReaderMidlet.listMode == 2) {
            FileLibrary.instance.commandAction(command, displayable);
            return;
        }
        if (displayable instanceof TextBox) {
            boolean goToMainScreen = true;
            String errorText = null;
            TextBox t = (TextBox) displayable;
            String txt = t.getString();
            if (command != BookReaderMidlet.okCommand) {
                // leaving a failed search returns to the search menu
                if (commandKind == -7 && t.getTitle().equals(Strings.notFound)) {
                    goToMainScreen = false;
                    BookReaderMidlet.display.setCurrent(this);
                    this.openMenu(50);
                }
            } else if (commandKind == -5) {
                if (txt.length() > 0) {
                    BookReaderMidlet.setProperty("idle_time", txt);
                }
            } else if (commandKind == -8) {
                if (txt.length() > 0) {
                    this.addBookmark(txt);
                }
            } else if (commandKind == -7) {
                if (lastMenuId == 56) {
                    try {
                        BookReaderMidlet.saveSettings(false);
                        String web_engine = BookReaderMidlet.getProperty("web_engine");

                        int idx = web_engine.indexOf("%s");
                        if (idx >= 0) {
                            web_engine = new StringBuffer(web_engine.substring(0, idx))
                                    .append(txt).append(web_engine.substring(idx + 2)).toString();
                        }
                        BookReaderMidlet.instance.platformRequest(web_engine);
                    } catch (Exception ex) {
                        errorText = ex.getMessage();
                    }
                } else {
                    boolean ret = this.searchText(txt, false);
                    if (ret) {
                        BookReaderMidlet.setProperty("lastsearch", txt);
                    } else {
                        t.setTitle(Strings.notFound);
                        goToMainScreen = false;
                    }
                }
            } else if (commandKind == -1) {
                this.checkPassword(t);
                goToMainScreen = false;
            } else if (commandKind == -9) {
                if (lastMenuId == 14) {
                    errorText = FileLibrary.buildFileList(t.getString());
                    if (errorText == null) {
                        errorText = Strings.saved;
                    }
                } else if (lastMenuId == 144) {
                    if (t.getString().length() != 0)
                        setPref("label", t.getString());
                } else {
                    String ep = BookReaderMidlet.getProperty("" + lastMenuId + ".editprop");

                    if (ep != null) {
                        boolean isNumericOnly = false;
                        if (ep.length() > 0 && ep.charAt(0) == '%') {
                            ep = ep.substring(1);
                            isNumericOnly = true;
                        }

                        String sf = t.getString();
                        if (sf.length() == 0) {
                            sf = null;
                        }

                        if (isNumericOnly && sf == null) {
                            errorText = Strings.valueRequired;
                        } else if (ep.length() > 0) {
                            BookReaderMidlet.setProperty(ep, sf);
                            if (lastMenuId == 119) {
                                this.autoInterval = BookReaderMidlet.getIntProperty("as_int", 10000);
                            }
                        } else if (lastMenuId == 39 || lastMenuId == 40) {
                            int val = Integer.parseInt(sf);
                            if (val < 0 || (lastMenuId == 39 && val > 99) || (lastMenuId == 40 && val >= bookSize)) {
                                errorText = Strings.invalidValue;
                            } else {
                                if (lastMenuId == 39) {
                                    val = val * bookSize / 100;
                                } else if (unicodeText && (val & 1) == 1) {
                                    --val;
                                }
                                seekTo(val);
                            }
                        }
                    }
                }
            }

            if (errorText != null) {
                goToMainScreen = false;
                Alert alert = new Alert(MenuRenderer.itemText(lastMenuId), errorText, null,
                        errorText != Strings.saved ? AlertType.WARNING : AlertType.INFO);
                alert.setTimeout(Alert.FOREVER);
                if (errorText != Strings.saved) {
                    BookReaderMidlet.display.setCurrent(alert);
                } else {
                    // The book first, so the text box is hidden and gives the keys back.
                    BookReaderMidlet.display.setCurrent(this);
                    BookReaderMidlet.display.setCurrent(alert);
                    this.returnToText();
                }
            }
            if (goToMainScreen) {
                BookReaderMidlet.display.setCurrent(this);
                this.returnToText();
            }
        } else {
            if (command == List.SELECT_COMMAND || command == BookReaderMidlet.openCommand
                    || command == BookReaderMidlet.selectCommand || command == BookReaderMidlet.refreshCommand) {
                String choice = null;
                if (BookReaderMidlet.listMode != 0 && BookReaderMidlet.listMode != 1 && BookReaderMidlet.listMode != 3) {
                    if (BookReaderMidlet.listMode == 2) {
                        choice = FileLibrary.handleCommand(command);
                        if (choice == "ACTION_UPDATEBOOKLIST") {
                            choice = null;
                            BookReaderMidlet.updateBookList(false, bookId);
                            BookReaderMidlet.showList(0);
                        }
                    } else if (BookReaderMidlet.listMode == 4) {
                        int idx = BookReaderMidlet.list.getSelectedIndex();
                        String enc = null;
                        if (idx == 1) {
                            enc = "";
                        } else if (idx == 2) {
                            enc = "ucbe";
                        } else if (idx >= 3) {
                            String item = BookReaderMidlet.list.getString(BookReaderMidlet.list.getSelectedIndex());
                            enc = FileLibrary.paramValue(item);
                        }
                        setEncoding(enc);
                        BookReaderMidlet.display.setCurrent(this);
                    }
                } else {
                    choice = Integer.toString(BookReaderMidlet.list.getSelectedIndex());
                    String file;
                    if (BookReaderMidlet.listMode == 0
                            && (file = BookReaderMidlet.getProperty(choice + ".file")) != null
                            && !FileUtil.exists(file)) {
                        choice = null;
                    }
                }
                if (choice != null) {
                    if (BookReaderMidlet.listMode == 3 && BookReaderMidlet.listAction == 1) {
                        deleteBookmark();
                        if (BookReaderMidlet.list.size() == 0) {
                            BookReaderMidlet.display.setCurrent(this);
                        }
                    } else {
                        if (BookReaderMidlet.listMode == 0 || BookReaderMidlet.listMode == 2) {
                            String fileName = choice + ".";
                            if (!fileName.equals(bookId)) {
                                this.openBook(fileName);
                            }
                        } else if (BookReaderMidlet.listMode == 1 || BookReaderMidlet.listMode == 3) {
                            String bookmarkStr = this.getPref(choice);
                            int colonIdx = bookmarkStr.indexOf(":");
                            int bmPos = Integer.parseInt(bookmarkStr.substring(0, colonIdx));
                            this.seekTo(bmPos);
                        }

                        if (bookId != null) {
                            BookReaderMidlet.display.setCurrent(this);
                        }
                    }
                }
            } else if (command == BookReaderMidlet.backCommand) {
                if (bookId != null) {
                    BookReaderMidlet.display.setCurrent(this);
                    return;
                }
            } else if (command == BookReaderMidlet.exitCommand) {
                if (BookReaderMidlet.listMode == 0 || BookReaderMidlet.listMode == 2) {
                    BookReaderMidlet.setProperty("lasttext", null);
                }
                BookReaderMidlet.exitApp();
            }
        }
    }

    private void deleteBookmark() {
        int sel;
        int origSel = sel = BookReaderMidlet.list.getSelectedIndex();
        if (sel > 0) {
            while (true) {
                if (sel + 1 >= BookReaderMidlet.list.size()) {
                    setPref("" + sel, null);
                    BookReaderMidlet.list.delete(BookReaderMidlet.list.size() - 1);
                    if (origSel >= BookReaderMidlet.list.size()) {
                        origSel = BookReaderMidlet.list.size() - 1;
                    }

                    if (origSel >= 0) {
                        BookReaderMidlet.list.setSelectedIndex(origSel, true);
                    }
                    break;
                }

                setPref("" + sel, getPref("" + (sel + 1)));
                BookReaderMidlet.list.set(sel, BookReaderMidlet.list.getString(sel + 1),
                        BookReaderMidlet.list.getImage(sel + 1));
                ++sel;
            }
        }

    }

    private int percentRead() {
        int percent = pageEnd <= 0 ? 100 : pageEnd * 100 / bookSize;
        if (percent > 100) {
            percent = 100;
        }

        return percent;
    }

    private String formatInfo(String format) {
        if (format == null) {
            format = BookReaderMidlet.getProperty("infobar");
        }

        if (format == null) {
            return formatTime();
        } else {
            int index;
            if (!autoRunning && ((index = format.indexOf(65)) != -1)) {
                format = format.substring(0, index) + format.substring(index + 1);
            }

            if ((index = format.indexOf(37)) != -1) {
                format = format.substring(0, index) + percentRead() + format.substring(index);
            }

            if ((index = format.indexOf(116)) != -1) {
                format = format.substring(0, index) + formatTime() + format.substring(index + 1);
            }

            return format;
        }
    }

    private static String formatTime() {
        StringBuffer stringBuffer = new StringBuffer();
        Calendar calendar = Calendar.getInstance();

        int value;
        if ((value = BookReaderMidlet.getIntProperty("timecomp", 0)) != 0) {
            Date date = new Date(calendar.getTime().getTime() + (long) value);
            calendar.setTime(date);
        }

        if ((value = calendar.get(Calendar.HOUR_OF_DAY)) > 12 && BookReaderMidlet.getProperty("ampm") != null) {
            value -= 12;
        }

        if (value < 10) {
            stringBuffer.append('0');
        }

        stringBuffer.append(value).append(':');
        if ((value = calendar.get(Calendar.MINUTE)) < 10) {
            stringBuffer.append('0');
        }

        stringBuffer.append(value);
        return stringBuffer.toString();
    }

    private int loadChunk(int offset, int bufPos, int length) {
        smoothImage = null;
        int bytesRead;
        String filePath;
        if ((filePath = getPref("file")) != null) {
            if ((bytesRead = FileUtil.readInto(
                    filePath, this.buffer, offset, bufPos, length)) == -1) {
                bookId = null;
                FileLibrary.showDir(null);
                return -1;
            }
            if ("ucbe"
                    .equals(getPref("enc"))) {
                swapBytePairs(bufPos, length);
            }
            if (getPref("fs_compress_paras") != null) {
                this.collapseSeparators(bufPos, bytesRead);
            }
        } else {
            try {
                int half = buffer.length >> 1;
                int chunk = offset / half;
                InputStream inputStream = this.getClass().getResourceAsStream("/" + bookId + chunk);
                bytesRead = inputStream.read(buffer, bufPos, half);
                if ((length > half) && bytesRead == half) {
                    inputStream.close();
                    inputStream = this.getClass().getResourceAsStream("/" + bookId + (chunk + 1));
                    bytesRead += inputStream.read(buffer, bufPos + half, half);
                }
                inputStream.close();
            } catch (Exception ex) {
                bytesRead = 0;
            }
        }

        return bytesRead;
    }

    private synchronized void seekTo(int position) {
        if (position < 0) {
            position = 0;
        } else if (position >= bookSize) {
            position = bookSize - 1;
        }

        if (unicodeText && position % 2 == 1) {
            --position;
        }

        boolean forward = position > this.position;
        boolean fullRewrite = false;
        if (bufferStart >= 0) {
            if (position < bufferStart) {
                fullRewrite = true;
            } else {
                int used = position - bufferStart;
                if (used + (bookSize - position) > buffer.length) {
                    fullRewrite = buffer.length - used < 2000;
                }
            }
        }

        int loadedFrom = 0;
        int loadedLength = 0;
        this.position = position;
        if (bufferStart < 0 || fullRewrite) {
            rendering = true;
            repaint();
            serviceRepaints();
            int half = buffer.length >> 1;
            int fit = position - position % half;
            if (bufferStart < 0 || (forward ? (fit - bufferStart) : (bufferStart - fit)) > half) {
                this.loadChunk(fit, 0, (half << 1));
                loadedFrom = 0;
                loadedLength = (half << 1);
            } else {
                // keep the adjacent half and load only the missing one
                System.arraycopy(buffer, forward ? half : 0, buffer, forward ? 0 : half, half);
                this.loadChunk(fit + (forward ? half : 0), (forward ? half : 0), half);
                loadedFrom = forward ? half : 0;
                loadedLength = half;
            }
            bufferStart = fit;
            rendering = false;
        }
        if (loadedLength > 0 && bufferStart == 0)
            this.stripBom();
        if (loadedLength > 0 && !unicodeText && getPref("file") != null
                && BookReaderMidlet.getProperty("fs_charreplace") != null) {
            FileLibrary.translateChars(buffer, loadedFrom, loadedLength);
        }
        renderer.setText(buffer, this.position - bufferStart, bookSize - bufferStart,
                true, unicodeText, newlineChar);
    }

    private void stripBom() {
        if (position == 0 && getPref("pos") == null) {
            setPref("pos", 0);
            String fn;
            if ((fn = getPref("file")) != null) {
                String encoding;
                if (buffer[0] == -1 && buffer[1] == -2) {
                    encoding = "";
                } else if (buffer[1] == -1 && buffer[0] == -2) {
                    encoding = "ucbe";
                } else {
                    encoding = null;
                }

                if (encoding == null) {
                    encoding = BookReaderMidlet.getProperty("encoding");
                }

                setEncoding(encoding);
                int ch = 0;
                boolean seenCr = false;
                int limit = buffer.length - 2;

                // two CRs before the first LF mean CR separates the lines
                for (int i = 0; i < limit; ++i) {
                    if (unicodeText && i % 2 != 0) {
                        if (buffer[i] != 0) {
                            continue;
                        }
                    } else {
                        ch = 255 & buffer[i];
                        if (unicodeText) {
                            continue;
                        }
                    }

                    if (ch == '\n') {
                        break;
                    }

                    if (ch == '\r') {
                        if (seenCr) {
                            newlineChar = 13;
                            setPref("nl", newlineChar);
                            break;
                        }

                        seenCr = true;
                    }
                }
            }
        }

        if (buffer[0] == -1 && buffer[1] == -2
                || buffer[0] == -2 && buffer[1] == -1) {
            buffer[1] = 0;
            buffer[0] = 0;
        }

    }

    public final void paint(Graphics graphics) {
        long startTime = System.currentTimeMillis();
        String timingKey = "pt_normal";
        ScreenLayout.measure(this);
        ScreenLayout.computeLayout();

        if (bookId == null) {
            graphics.drawString("(c) Example Soft", ScreenLayout.screenWidth >> 1, ScreenLayout.screenHeight >> 1, Graphics.HCENTER | Graphics.BASELINE);
            return;
        }
        if (rendering && BookReaderMidlet.busyImage != null) {
            graphics.drawImage(BookReaderMidlet.busyImage, ScreenLayout.screenWidth >> 1, ScreenLayout.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }

        char[] messageChars = null;
        int barStyle = 3;
        String infoFormat = null;
        if (mode == 3 && subMode == 1) {
            infoFormat = "";
            barStyle = 2;
        } else if (messageUntil != 0L) {
            barStyle = 4;
            messageChars = toChars(message);
            if (!messageFlag && mode == 2) {
                renderer.drawTextBox(graphics, messageChars, 0, messageChars.length, 0,
                        ScreenLayout.areaHeight - renderer.lineHeight - 3, ScreenLayout.areaWidth,
                        renderer.lineHeight + 3, 13);
                return;
            }
        } else if (mode == 2) {
            barStyle = 3;
        } else if (mode == 0 && (infoShown || BookReaderMidlet.getProperty("hidebar") == null)) {
            barStyle = BookReaderMidlet.getIntProperty("sbpos", 0);
        }

        if (backBuffer == null) {
            backBuffer = Image.createImage(ScreenLayout.screenWidth, ScreenLayout.screenHeight);
        }

        Graphics bufferGraphics = backBuffer.getGraphics();
        int barHeight = 0;
        textWidth = ScreenLayout.areaWidth;
        textHeight = ScreenLayout.areaHeight;
        if (barStyle == 0) {
            textWidth -= 2;
        } else if (barStyle == 1) {
            barHeight = 2;
        } else if (barStyle == 2) {
            barHeight = renderer.fontHeight;
            if (infoFormat == null) {
                infoFormat = BookReaderMidlet.getProperty("infobar");
            }

            if ("-".equals(infoFormat)) {
                barHeight = 8;
            }
        } else if (barStyle == 4) {
            barHeight = renderer.fontHeight + 2;
        }

        textHeight -= barHeight;
        boolean clearBackground = mode != 0
                || !autoRunning
                || autoType != 2;

        if (autoRunning && tickerPending && autoType == 1) {
            tickerPending = false;
            long now;
            if ((now = System.currentTimeMillis()) > autoStartTime
                    && now < autoNextTime) {
                // progress tick on the right edge until the next page turn
                bufferGraphics.setColor(16711680);
                bufferGraphics.drawLine(
                        ScreenLayout.screenWidth - 1,
                        0,
                        ScreenLayout.screenWidth - 1,
                        (int) (ScreenLayout.screenHeight
                                * (now - autoStartTime)
                                / (autoNextTime - autoStartTime))
                );
                graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                return;
            }
        }
        if (clearBackground) {
            bufferGraphics.setColor(renderer.background);
            bufferGraphics.fillRect(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
        }

        bufferGraphics.setColor(renderer.foreground);
        bufferGraphics.setClip(ScreenLayout.textX, ScreenLayout.textY, ScreenLayout.clipWidth, ScreenLayout.clipHeight);
        if (mode == 2) {
            MenuRenderer.paint(this.renderer, bufferGraphics, this.bookId);
        } else if (mode == 0
                && autoRunning
                && autoType == 2) {
            if (smoothImage == null) {
                smoothImage = Image.createImage(ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                scrollOffset = -1;
            } else if (scrollOffset == renderer.lineHeight - 1) {
                scrollDown(false);
                scrollOffset = -1;
            }

            timingKey = "pt_smooth_1";
            Graphics smoothGraphics = smoothImage.getGraphics();
            if (scrollOffset == -1) {
                smoothGraphics.setColor(renderer.background);
                smoothGraphics.fillRect(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                smoothGraphics.setColor(renderer.foreground);
                this.drawLines(smoothGraphics, false);
                timingKey = "pt_smooth_buf";
            }

            ++scrollOffset;
            bufferGraphics.setColor(renderer.background);
            if (ScreenLayout.orientation == 0) {
                bufferGraphics.drawImage(smoothImage, ScreenLayout.textX, ScreenLayout.textY - scrollOffset, Graphics.TOP | Graphics.LEFT);
                if (scrollOffset > 0) {
                    bufferGraphics.fillRect(
                            ScreenLayout.textX,
                            ScreenLayout.textY - scrollOffset + textHeight,
                            ScreenLayout.areaWidth,
                            scrollOffset
                    );
                }
            } else if (ScreenLayout.orientation == 1) {
                bufferGraphics.drawImage(smoothImage, ScreenLayout.screenWidth + scrollOffset, ScreenLayout.textY, Graphics.TOP | Graphics.RIGHT);
                if (scrollOffset > 0) {
                    bufferGraphics.fillRect(
                            ScreenLayout.screenWidth - ScreenLayout.rightInset - textHeight,
                            ScreenLayout.textY,
                            scrollOffset, ScreenLayout.areaWidth
                    );
                }
            } else if (ScreenLayout.orientation == 2) {
                bufferGraphics.drawImage(smoothImage, ScreenLayout.textX - scrollOffset, ScreenLayout.textY, Graphics.TOP | Graphics.LEFT);
                if (scrollOffset > 0) {
                    bufferGraphics.fillRect(
                            ScreenLayout.textX + textHeight - scrollOffset,
                            ScreenLayout.textY,
                            scrollOffset, ScreenLayout.areaWidth
                    );
                }
            }

            bufferGraphics.setColor(renderer.foreground);
            bufferGraphics.translate(ScreenLayout.textX, ScreenLayout.textY);
            this.drawLines(bufferGraphics, true);
        } else {
            bufferGraphics.translate(ScreenLayout.textX, ScreenLayout.textY);
            this.drawLines(bufferGraphics, false);
        }

        bufferGraphics.translate(-bufferGraphics.getTranslateX(), -bufferGraphics.getTranslateY());
        ScreenLayout.prepare(bufferGraphics);
        int pos = position;
        int size = bookSize;
        if (barStyle == 0) {
            ScreenLayout.drawBar(
                    bufferGraphics,
                    ScreenLayout.areaWidth - 1,
                    0,
                    1,
                    ScreenLayout.areaHeight * pos / size,
                    8
            );
        } else if (barStyle == 1) {
            ScreenLayout.drawBar(
                    bufferGraphics,
                    0,
                    ScreenLayout.areaHeight - 1,
                    ScreenLayout.areaWidth * pos / size,
                    1,
                    8
            );
        } else if (barStyle == 4) {
            ScreenLayout.drawBar(bufferGraphics, 0, ScreenLayout.areaHeight - barHeight, ScreenLayout.areaWidth, barHeight, 4);
            renderer.drawChars(bufferGraphics, messageChars, 0, messageChars.length, 1, textHeight + 1);
        } else if (barStyle == 2) {
            int rightWidth = 0;
            String info = formatInfo(infoFormat);
            char[] infoChars = info.toCharArray();
            // text after '-' is right-aligned
            int dash = info.indexOf(45);
            if (dash == -1) {
                dash = infoChars.length;
            } else {
                rightWidth = renderer.charsWidth(infoChars, dash + 1, infoChars.length - 1 - dash);
            }

            int leftWidth;
            if ((leftWidth = renderer.charsWidth(infoChars, 0, dash)) > 0) {
                renderer.drawChars(bufferGraphics, infoChars, 0, dash, 0, textHeight);
            }

            if (rightWidth > 0) {
                renderer.drawChars(bufferGraphics, infoChars, dash + 1, infoChars.length - 1 - dash,
                        ScreenLayout.areaWidth - rightWidth, textHeight);
            }

            if (messageUntil == 0L || mode != 2) {
                ScreenLayout.prepare(bufferGraphics);
                if (leftWidth > 0) {
                    ++leftWidth;
                }

                if (rightWidth > 0) {
                    ++rightWidth;
                }

                int barWidth = ScreenLayout.areaWidth - leftWidth - rightWidth - 1;
                int barTop = ScreenLayout.areaHeight - barHeight;
                bufferGraphics.setColor(renderer.foreground);
                ScreenLayout.drawProgress(bufferGraphics, leftWidth, barTop + (barHeight - 6) / 2, barWidth, 6,
                        pageEnd >= 0 ? pos : size, size);
            }
        }
        graphics.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
        graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (mode == 0) {
            long endTime = System.currentTimeMillis();
            BookReaderMidlet.setProperty(timingKey, "" + (endTime - startTime));
            paintCounts[timingKey == "pt_normal" ? 0 : timingKey == "pt_smooth_1" ? 1 : 2]++;
        }
    }

    public final void run() {
        int repeatDelay = BookReaderMidlet.getIntProperty("contscroll_start", 500);

        while (this.thread != null) {
            long sleepTime = 300L;
            if (isShown()) {
                long now = System.currentTimeMillis();
                if (mode == 3
                        && subMode == 2) {
                    if (now - lastActivity > 3000L) {
                        lastActivity = now;
                        this.showText(statusText(), 2, false);
                        repaint();
                    }
                } else if (mode == 0) {
                    String idleAction;
                    if ((idleAction = BookReaderMidlet.getProperty("idle_action")) != null
                            && now - lastActivity > BookReaderMidlet.getIntProperty("idle_time", 30) * 60000) {
                        if ("exit".equals(idleAction)) {
                            BookReaderMidlet.exitApp();
                        } else if ("lightoff".equals(idleAction)) {
                            lightMode = 1;
                            applyBacklight();
                        }
                    }

                    if (messageUntil > 0L && messageUntil < tickCount) {
                        messageUntil = 0L;
                        repaint();
                    }

                    if (!autoRunning && repeatAction != 0) {
                        if (lastActivity + (long) repeatDelay < now) {
                            scrollByKey(repeatAction);
                            repaint();
                        }
                    } else if (autoRunning) {
                        if (now <= autoNextTime && autoType != 2) {
                            if (autoType == 1 && BookReaderMidlet.getProperty("as_ticker") != null) {
                                tickerPending = true;
                                repaint();
                                serviceRepaints();
                            }
                        } else {
                            int linesPerPage = textHeight / renderer.lineHeight;
                            autoStartTime = now;
                            autoNextTime = autoType == 1
                                    ? (long) autoInterval : (long) autoInterval / linesPerPage;
                            if (autoType == 2) {
                                autoNextTime /= (long) renderer.lineHeight;
                                sleepTime = autoNextTime;
                            }

                            autoNextTime += now;
                            if (autoType != 2) {
                                scrollDown(autoType == 1);
                            }
                            if (lightMode == 2) {
                                applyBacklight();
                            }

                            repaint();
                        }
                    }
                }
            }

            try {
                Thread.sleep(sleepTime);
            } catch (Exception ex) {
            }

            ++tickCount;
        }

    }

    private TextBox createTextBox(String title, String text, int constraints, int kind) {
        if (text == null) {
            text = (constraints & TextField.NUMERIC) != 0 ? "0" : "";
        }

        TextBox textBox = new TextBox(title, text, Math.max(50, text.length()), constraints);
        textBox.addCommand(BookReaderMidlet.okCommand);
        textBox.addCommand(BookReaderMidlet.backCommand);
        textBox.setCommandListener(this);
        commandKind = kind;
        BookReaderMidlet.display.setCurrent(textBox);
        return textBox;
    }

    private void applyBacklight() {
        if (lightMode != 0) {
            setBacklight(lightMode == 2);
        }
    }

    private static void setBacklight(boolean on) {
        if (on) {
            LCDLight.on(60000);
        } else {
            LCDLight.off();
        }

    }

    public final void vibrate() {
        vibrateFor(BookReaderMidlet.getIntProperty("viblen", 0));
    }

    private static void vibrateFor(int duration) {
        if (duration > 0) {
            Vibration.start(duration, 100);
        }

    }

    public final void keyReleased(int keyCode) {
        repeatAction = 0;
        if (mode == 3 && closeOnRelease) {
            this.returnToText();
        } else if (infoShown) {
            infoShown = false;
            repaint();
        }

        this.resetAutoTimer();
    }

    private String statusText() {
        StringBuffer text = new StringBuffer();
        text.append(formatTime()).append('\n');
        text.append(Strings.keysLocked).append('\n');
        if (keyStep == 1) {
            text.append("1");
        } else if (keyStep == 2) {
            text.append("12");
        }

        text.append("_\n");
        return text.toString();
    }

    public final void keyPressed(int keyCode) {
        this.resetAutoTimer();
        messageUntil = 0L;
        int gameAction = 0;

        try {
            gameAction = getGameAction(keyCode);
        } catch (Exception ex) {
        }

        String keyName;
        if (ScreenLayout.orientation == 0) {
            keyName = "0123456789*#\b\u0005\u0001\u0002\u0006";
        } else if (ScreenLayout.orientation == 1) {
            keyName = "0123456789*#\b\u0006\u0005\u0001\u0002";
        } else {
            keyName = "0123456789*#\b\u0001\u0002\u0006\u0005";
        }

        if (mode == 3) {
            if (subMode == 3) {
                boolean isKeypad = keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 || keyCode == KEY_STAR || keyCode == KEY_POUND;
                if (gameAction == FIRE) {
                    this.returnToText();
                } else if (!isKeypad && gameAction != 0 && gameAction <= FIRE) {
                    this.showText(Strings.pressKey + '\n' + Strings.pressKeyHint + '\n', 3, false);
                } else {
                    String verbCode;
                    if (isKeypad) {
                        int idx = keyName.indexOf(keyCode);
                        verbCode = "keyverb." + idx;
                    } else {
                        verbCode = "codeverb." + keyCode;
                    }

                    saveKeyBinding(verbCode, pendingVerb);
                    this.returnToText();
                }
            } else if (subMode == 2) {
                // unlock by pressing 1, 2, 3 in sequence
                if (keyCode - KEY_NUM1 == keyStep) {
                    ++keyStep;
                } else {
                    keyStep = 0;
                }

                if (keyStep == 3) {
                    this.returnToText();
                    if (BookReaderMidlet.getProperty("password") != null) {
                        this.askPassword();
                    } else {
                        this.applyBacklight();
                    }
                } else {
                    this.showText(statusText(), 2, false);
                    if (BookReaderMidlet.getProperty("keylock_dim") != null) {
                        setBacklight(false);
                    }
                }
            } else if (subMode == 0) {
                if (keyCode == KEY_POUND) {
                    this.returnToText();
                } else {
                    this.showText(Strings.keyCodeLabel + keyCode + '\n' + Strings.pressHashToClose, 0, false);
                }
            } else {
                this.returnToText();
            }

            repaint();
        } else {
            infoShown = false;
            if ((keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9
                    || keyCode == KEY_POUND
                    || keyCode == KEY_STAR)
                    && (BookReaderMidlet.getProperty("digitkeys") != null
                    || gameAction == 0
                    || gameAction > FIRE)) {
                gameAction = keyCode;
            }

            int keyIndex = (mode == 2 && gameAction >= KEY_NUM0 && gameAction <= KEY_NUM9 ? "0123456789" : keyName).indexOf(gameAction);
            String verb = BookReaderMidlet.getProperty("codeverb." + keyCode);
            if (mode == 2) {
                if (lightMode == 1) {
                    this.applyBacklight();
                }

                if ("closemenu".equals(verb)) {
                    this.returnToText();
                } else {
                    if ("select".equals(verb) || "selectlast".equals(verb)) {
                        keyIndex = 12;
                    }

                    this.handleMenu(keyIndex);
                }

                repaint();
            } else {
                String verbs;
                if (autoRunning && (verbs = BookReaderMidlet.getProperty("as_verb." + keyIndex)) != null) {
                    verb = verbs;
                }

                if (verb == null) {
                    verb = BookReaderMidlet.getProperty("keyverb." + keyIndex);
                }

                this.runVerb(verb);
                this.applyBacklight();
            }
        }
    }

    private static void saveKeyBinding(String key, String value) {
        if (BookReaderMidlet.getProperty("origkey." + key) == null) {
            String original = BookReaderMidlet.getProperty(key);
            BookReaderMidlet.setProperty("origkey." + key, original != null ? original : "none");
        }

        BookReaderMidlet.setProperty(key, value);
    }

    private void runVerb(String verb) {
        if (verb != null) {
            int scrollType = 0;
            boolean doRepaint = true;
            if (verb.startsWith("item.")) {
                int itemId = Integer.parseInt(verb.substring(5));
                if (itemId == 116 && autoRunning && autoType == 2) {
                    doRepaint = false;
                }

                this.runMenuItem(itemId);
            } else if (verb.equals("up")) {
                scrollType = 1;
            } else if (verb.equals("down")) {
                scrollType = 2;
            } else if (verb.equals("pgup")) {
                scrollType = 3;
            } else if (verb.equals("pgdn")) {
                scrollType = 4;
            } else if (verb.equals("select") || verb.equals("selectlast")) {
                this.openMenu(verb.equals("selectlast")
                        != (BookReaderMidlet.getProperty("sel_openlast") != null) ? -2 : 0);
            }

            if (scrollType != 0) {
                if (BookReaderMidlet.getProperty("contscroll") != null) {
                    repeatAction = scrollType;
                }

                this.scrollByKey(scrollType);
            } else {
                repeatAction = 0;
            }

            if (doRepaint) {
                repaint();
            }

        }
    }

    private void resetAutoTimer() {
        lastActivity = System.currentTimeMillis();
        if (autoRunning) {
            autoStartTime = lastActivity;
            autoNextTime = autoType == 1
                    ? (long) autoInterval
                    : (long) autoInterval / (textHeight / renderer.lineHeight);
            if (this.autoType == 2) {
                autoNextTime /= (long) renderer.lineHeight;
            }

            autoNextTime += lastActivity;
        }

    }

    private synchronized void scrollByKey(int scrollType) {
        scrollOffset = -1;
        if (scrollType != 1 && scrollType != 3) {
            scrollDown(scrollType == 4 ^ BookReaderMidlet.getProperty("inv_scrollby") != null);
        } else {
            scrollUp(scrollType == 3 ^ BookReaderMidlet.getProperty("inv_scrollby") != null);
        }
    }

    private void scrollUp(boolean page) {
        if (position > 0) {
            int pageCount = 1;
            int current = position;
            if (page) {
                pageCount = textHeight / renderer.lineHeight;
                if (BookReaderMidlet.getProperty("incbotln") != null && textHeight % renderer.lineHeight != 0) {
                    ++pageCount;
                }
                if (BookReaderMidlet.getProperty("spareline") != null) {
                    pageCount--;
                }
            }

            // re-wrap from an earlier point, remembering the last line starts in a ring
            this.seekTo(position - 2000);
            int[] lineStarts = new int[pageCount];
            int idx = 0;
            int wrapped = 0;

            int target;
            while (true) {
                int lineStart = renderer.offset
                        + bufferStart;
                renderer.nextLine(textWidth);

                target = renderer.offset
                        + bufferStart;
                if (target > current) {
                    break;
                }

                if (idx >= lineStarts.length) {
                    wrapped = 1;
                    idx = 0;
                }

                lineStarts[idx++] = lineStart;
            }

            if ((target = idx - pageCount) < 0) {
                target = wrapped != 0 ? lineStarts.length + target : 0;
            }

            target = lineStarts[target];
            System.gc();
            this.seekTo(target);
        }
    }

    private void scrollDown(boolean page) {
        if (pageEnd != -1)
            this.seekTo(page ? pageEnd : lineEnd);
    }

    private void applyOptions(boolean useMenuFont) {
        int fontId;
        if (useMenuFont && !runByKey && (fontId = BookReaderMidlet.getIntProperty("menufont", -1)) != -1) {
            int initFont = BookReaderMidlet.toInt(getPref("font"), 0);
            if (fontId != initFont) {
                renderer.setFont(mode == 2 ? initFont : fontId);
            }
        }
        renderer.breakCount = BookReaderMidlet.getIntProperty("tibrcnt", 2);
        renderer.wrapFlag = BookReaderMidlet.getProperty("hyphens") != null;
        renderer.spacingFlag = BookReaderMidlet.getProperty("justify") != null;
    }

    private String readLine() {
        char[] charTable = ScreenLayout.defaultChars;
        if (ScreenLayout.customChars != null) {
            charTable = ScreenLayout.customChars;
        }

        String line = "";
        int i = position - bufferStart;
        // counted in characters: two bytes each in a UTF-16 text
        int length = (lineEnd - position) >> (unicodeText ? 1 : 0);
        if (i >= 0 && length > 0) {
            if (length > 30) {
                length = 30;
            }

            int count = 0;
            char[] chars = new char[length];

            while (length-- > 0) {
                int ch;
                if (unicodeText) {
                    ch = buffer[i] & 255 | (255 & buffer[i + 1]) << 8;
                    ++i;
                } else {
                    ch = charTable[255 & buffer[i]];
                }

                if (ch == '\n' || ch == '\r') {
                    break;
                }

                chars[count] = (char) ch;
                ++i;
                ++count;
            }

            line = new String(chars, 0, count);
        }

        return line;
    }

    private char[] toChars(String text) {
        char[] chars = null;
        if (text != null) {
            if (renderer.fontInfo[0] == 1) {
                chars = text.toCharArray();
            } else {
                byte[] bytes = new byte[text.length()];
                encodeChars(text, bytes, 0, false);
                chars = new char[bytes.length];

                for (int i = 0; i < chars.length; ++i) {
                    chars[i] = (char) (255 & bytes[i]);
                }
            }
        }

        return chars;
    }

    private static boolean encodeChars(String text, byte[] out, int offset, boolean useCustom) {
        String table = new String(useCustom && ScreenLayout.customChars != null
                ? ScreenLayout.customChars : ScreenLayout.defaultChars);
        int start = offset;

        for (int i = 0; i < text.length(); i++) {
            int index;
            if ((index = table.indexOf(text.charAt(i))) < 0) {
                // a character outside the table: store the whole text as UTF-16LE
                offset = start;
                for (int j = 0; j < text.length(); j++) {
                    out[offset++] = (byte) (text.charAt(j) & 255);
                    out[offset++] = (byte) (text.charAt(j) >> 8);
                }
                return true;
            }

            out[offset++] = (byte) (index & 255);
        }

        return false;
    }

    private void showMessage(String text) {
        message = text;
        messageUntil = tickCount + 2L;
        messageFlag = false;
        repaint();
    }

    private void showText(String text, int mode, boolean closeOnRelease) {
        applyOptions(this.mode == 2);
        this.closeOnRelease = closeOnRelease;
        this.mode = 3;
        subMode = mode;
        if (mode == 1
                && BookReaderMidlet.getProperty("nofsinfo") != null) {
            ScreenLayout.screenWidth = 0;
            setFullScreenMode(false);
        }

        boolean isUnicode = encodeChars(text, scratchBuffer, 0, false);
        renderer.wrapMode = 2;
        renderer.setText(scratchBuffer, 0, text.length() << (isUnicode ? 1 : 0), false, isUnicode, 10);
    }

    private void returnToText() {
        if (mode == 3
                && subMode == 1
                && BookReaderMidlet.getProperty("nofsinfo") != null) {
            ScreenLayout.screenWidth = 0;
            setFullScreenMode(true);
        }

        this.applyOptions(mode == 2);
        lastActivity = System.currentTimeMillis();
        setPref("font", ScreenLayout.fontId);
        renderer.wrapMode = BookReaderMidlet.getIntProperty("wrap", 2);
        mode = 0;
        renderer.setText(buffer, position - bufferStart, bookSize -
                bufferStart, true, unicodeText, newlineChar);
        repaint();
    }

    private void openMenu(int option) {
        runByKey = false;
        applyOptions(mode != 2);
        saveState();
        MenuRenderer.select(option);
        mode = 2;
        repaint();
    }

    private void runMenuItem(int itemId) {
        saveState();
        if (MenuRenderer.linkedGroup(itemId) >= 0) {
            this.openMenu(MenuRenderer.linkedGroup(itemId));
        } else {
            this.runByKey = true;
            this.processCommand(itemId);
            if (mode == 2) {
                returnToText();
            }
        }
    }

    private void handleMenu(int key) {
        int item = MenuRenderer.onKey(key);
        if (item == 0) {
            this.returnToText();
        } else if (item != -1) {
            if (MenuRenderer.assignKeyMode) {
                pendingVerb = "item." + item;
                showText(Strings.pressKey + '\n', 3, false);
                return;
            }

            int result;
            if (((result = this.processCommand(item)) == 1
                    || result == 0 && key == 12)
                    && mode == 2) {
                returnToText();
            }
        }
    }

    private boolean buildList() {
        BookReaderMidlet.list.setTitle(MenuRenderer.itemText(45));
        int count;
        String bookmark;
        for (count = 0; (bookmark = getPref("" + count)) != null; ++count) {
            BookReaderMidlet.setListItem(count, bookmark.substring(bookmark.indexOf(":") + 1), null);
        }

        if (count == 0) {
            return false;
        } else {
            BookReaderMidlet.list.setSelectedIndex(0, true);

            while (count < BookReaderMidlet.list.size()) {
                BookReaderMidlet.list.delete(count);
            }

            BookReaderMidlet.showList(3);
            return true;
        }
    }

    private String buildKeyConfig() {
        StringBuffer keys = new StringBuffer();
        StringBuffer codes = new StringBuffer();
        int lineEnd;

        for (int lineStart = 0; (lineEnd = BookReaderMidlet.settingsText.indexOf(10, lineStart + 1)) >= 0; lineStart = lineEnd) {
            String[] names = new String[]{
                    "*",
                    "#",
                    Strings.fireKey,
                    Strings.rightKey,
                    Strings.upKey,
                    Strings.leftKey,
                    Strings.downKey
            };

            int eq;
            if ((lineEnd - lineStart > 9 && BookReaderMidlet.settingsText.substring(lineStart + 1, lineStart + 9).equals("keyverb.")
                    || lineEnd - lineStart > 10 && BookReaderMidlet.settingsText.substring(lineStart + 1, lineStart + 10).equals("codeverb."))
                    && (eq = BookReaderMidlet.settingsText.indexOf("=", lineStart + 9)) > 0 && eq < lineEnd) {
                StringBuffer target = keys;
                boolean isKey = BookReaderMidlet.settingsText.charAt(lineStart + 1) == 'k';
                String key = BookReaderMidlet.settingsText.substring(lineStart + (isKey ? 9 : 10), eq);
                String value = BookReaderMidlet.settingsText.substring(eq + 1, lineEnd);
                if (isKey) {
                    int index;
                    if (key.length() == 2
                            && key.charAt(0) == '1'
                            && (index = key.charAt(1) - 48) >= 0 && index < names.length) {
                        key = names[index];
                    }

                    keys.append('\'').append(key).append('\'');
                } else {
                    target = codes;
                    codes.append(Strings.keyCodePrefix).append(key);
                }

                target.append('=').append(keyLabel(value)).append("\n\r");
            }
        }

        keys.append((Object) codes);
        return keys.toString();
    }

    private static String keyLabel(String verb) {
        if (verb.equals("up")) {
            verb = Strings.verbUp;
        } else if (verb.equals("down")) {
            verb = Strings.verbDown;
        } else if (verb.equals("pgup")) {
            verb = Strings.verbPageUp;
        } else if (verb.equals("pgdn")) {
            verb = Strings.verbPageDown;
        } else if (verb.equals("select")) {
            verb = Strings.verbSelect;
        } else if (verb.equals("selectlast")) {
            verb = Strings.verbSelectLast;
        } else if (verb.equals("closemenu")) {
            verb = Strings.verbCloseMenu;
        } else if (verb.startsWith("item.")) {
            verb = MenuRenderer.itemText(Integer.parseInt(verb.substring(5)));
        }

        return verb;
    }

    private String buildInfo(int kind) {
        StringBuffer text = new StringBuffer();
        if (kind == 142) {
            int from = BookReaderMidlet.toInt(getPref("from"), 0);
            int end = BookReaderMidlet.toInt(getPref("to"), 0);
            int total = BookReaderMidlet.toInt(getPref("total"), end - from);
            text.append(BookReaderMidlet.instance.getAppProperty("MIDlet-Name"))
                    .append(' ')
                    .append(BookReaderMidlet.instance.getAppProperty("MIDlet-Version"))
                    .append('\n');

            String label;
            if ((label = getPref("label")) != null) {
                text.append(label).append('\n');
            }

            text.append(Strings.positionLabel).append(BookReaderMidlet.formatNumber(position)).append('/')
                    .append(BookReaderMidlet.formatNumber(bookSize)).append('\n');
            if (getPref("1") != null) {
                // title of the last bookmark before the current position
                String chapter = null;
                String bookmark;
                for (int i = 0; (bookmark = getPref("" + i)) != null; ++i) {
                    int colon;
                    if ((colon = bookmark.indexOf(58)) > 0) {
                        if (Integer.parseInt(bookmark.substring(0, colon)) > position) {
                            break;
                        }

                        chapter = bookmark.substring(colon + 1);
                    }
                }

                if (chapter != null) {
                    text.append(Strings.bookmarkLabel).append(chapter).append('\n');
                }
            }

            if (from != 0 || end != total) {
                text.append(Strings.filePositionLabel).append(BookReaderMidlet.formatNumber(from + position)).append('/')
                        .append(BookReaderMidlet.formatNumber(total)).append('\n');
            }

            if (getPref("hasimgs") != null) {
                text.append("imgs: YES\n");
            }

            String file;
            if ((file = getPref("file")) != null) {
                int slash = file.lastIndexOf(47);
                text.append(file.substring(slash + 1)).append('\n').append(file.substring(0, slash + 1)).append('\n');
            }
        } else {
            text.append("RAM:").append(BookReaderMidlet.formatNumber((int) Runtime.getRuntime().freeMemory())).append('\n');
            text.append("Text Block:").append(BookReaderMidlet.getProperty("textblock")).append('\n');
            text.append("List icon size:").append(BookReaderMidlet.display.getBestImageWidth(Display.LIST_ELEMENT)).append('x')
                    .append(BookReaderMidlet.display.getBestImageHeight(Display.LIST_ELEMENT)).append('\n');

            try {
                text.append("").append(BookReaderMidlet.formatNumber(BookReaderMidlet.recordStore.getSize())).append('+')
                        .append(BookReaderMidlet.formatNumber(BookReaderMidlet.recordStore.getSizeAvailable())).append('\n');
            } catch (Exception ex) {
                text.append(ex.toString()).append('\n');
            }

            if (System.getProperty("microedition.io.file.FileConnection.version") != null) {
                text.append("File access:YES");
                text.append('\n');
            }

            text.append("paints: ").append(paintCounts[0]).append(", ").append(paintCounts[2]).append(", ").append(paintCounts[1]);
            text.append('\n');
        }

        return text.toString();
    }

    private int processCommand(int command) {
        lastMenuId = command;
        int result;
        String stay;
        if ((stay = BookReaderMidlet.getProperty(
                "stay." + command + "")) == null) {
            result = 0;
        } else if (stay.equals("menu")) {
            result = 2;
        } else {
            result = 1;
        }
        String alertText = null;
        AlertType alertType = AlertType.INFO;
        String editPropValue = null;
        String editTitle = null;
        int constraints = 0;
        int execResult = MenuRenderer.execute(command, bookId);
        // 1 starts auto scrolling, 2 stops it
        int autoState = 0;
        int group;
        if ((group = MenuRenderer.groupOf(command)) == 19) {
            ScreenLayout.screenWidth = 0;
        } else if (command == 45 || command == 48) {
            result = this.buildList() ? 1 : 2;
            if (command == 48 && result == 1) {
                BookReaderMidlet.listAction = 1;
                BookReaderMidlet.list.setTitle(MenuRenderer.itemText(48));
            }
            autoState = 2;
        } else if (command == 43 || command == 44) {
            String line = readLine().trim();
            if (command == 44 && line.length() != 0) {
                this.addBookmark(line);
            } else {
                this.createTextBox(MenuRenderer.itemText(43), line, 0, -8);
            }
        } else if (command == 144) {
            this.createTextBox(MenuRenderer.itemText(144), this.getPref("label"), 0, -9);
        } else if (command == 46) {
            setPref("storedpos", position);
            this.showMessage(Strings.positionSaved);
        } else if (command == 47) {
            autoState = 2;
            this.seekTo(BookReaderMidlet.toInt(
                    this.getPref("storedpos"), position));
        } else if (command == 49) {
            String key;
            for (int i = 1; this.getPref(key = "" + i) != null; ++i) {
                this.setPref(key, null);
            }
        } else if (group == 9) {
            autoState = 2;
            String query = null;
            if (command == 51) {
                query = this.readLine();
                command = 50;
            } else if ((command == 52 || command == 50)
                    && (query = BookReaderMidlet.getProperty("lastsearch")) == null) {
                query = "";
                command = 50;
            }
            if (command == 52) {
                this.searchText(query, true);
            } else if (command == 50) {
                result = 1;
                this.createTextBox(MenuRenderer.itemText(50), query, 0, -7);
            } else if (command == 56) {
                this.createTextBox(MenuRenderer.itemText(56), "", 0, -7);
            }
        } else if (group == 11) {
            if (command == 68
                    || command == 67) {
                if (command == 67) {
                    ++lightMode;
                    if (lightMode > 2) {
                        lightMode = 0;
                    }
                } else {
                    lightMode = 1;
                }

                this.showMessage(lightMode == 0
                        ? Strings.disabled
                        : lightMode == 2 ? Strings.started : Strings.stopped);
            }

            this.applyBacklight();
            BookReaderMidlet.setIntProperty("light", lightMode);
        } else if (command == 105) {
            infoShown = true;
        } else if (command == 129) {
            // restore the key bindings saved before reassignment
            String key;
            while ((key = BookReaderMidlet.findKey("origkey.")) != null) {
                String original = BookReaderMidlet.getProperty(key);
                BookReaderMidlet.setProperty(key, null);
                BookReaderMidlet.setProperty(key.substring(8), original.equals("none") ? null : original);
            }
            result = 1;
        } else if (group == 24) {
            if (command == 132) {
                pendingVerb = "select";
            } else if (command == 133) {
                pendingVerb = "selectlast";
            } else if (command == 134) {
                pendingVerb = "closemenu";
            } else if (command == 135) {
                pendingVerb = "pgup";
            } else if (command == 136) {
                pendingVerb = "up";
            } else if (command == 137) {
                pendingVerb = "pgdn";
            } else if (command == 138) {
                pendingVerb = "down";
            }
            showText(Strings.pressKey
                    + '\n', 3, false);
        } else if (command == 146) {
            alertText = buildKeyConfig();
        } else if (command == 1 || command == 65) {
            rendering = true;
            repaint();
            serviceRepaints();

            if (command == 65) {
                BookReaderMidlet.settingsText = null;
            }
            BookReaderMidlet.exitApp();
            return 2;
        } else if (command == 8) {
            BookReaderMidlet.saveSettings(false);
            keyStep = 0;

            this.showText(this.statusText(), 2, false);
            if (BookReaderMidlet.getProperty("keylock_dim") != null) {
                setBacklight(false);
            }
        } else if (command == 37) {
            autoState = 2;
            seekTo(0);
        } else if (command == 38) {
            autoState = 2;
            this.returnToText();
            seekTo(this.bookSize - 2);
            this.scrollUp(true);
        } else if (command == 9) {
            if (BookReaderMidlet.getProperty("1.0") == null) {
                result = 2;
            } else {
                autoState = 2;
                BookReaderMidlet.updateBookList(false, bookId);
                this.saveState();
                BookReaderMidlet.showList(0);
            }
        } else if (command == 41) {
            autoState = 2;
            seekTo(BookReaderMidlet.toInt(this.getPref("maxpos"), position));
        } else if (command == 42) {
            if (getPref("1") == null) {
                result = 2;
            } else {
                autoState = 2;
                result = 1;
                BookReaderMidlet.loadBookmarks(bookId);
                BookReaderMidlet.showList(1);
            }
        } else if (command == 84) {
            if (getPref("fs_compress_paras") != null) {
                collapseSeparators(0, bookSize < buffer.length
                        ? bookSize : buffer.length);
            } else {
                bufferStart = -1;
                seekTo(position);
            }
        } else if (command == 36) {
            String encoding = getPref("enc");
            if (!"".equals(encoding) && !"ucbe".equals(encoding)) {
                BookReaderMidlet.setProperty("encoding", encoding);
            }
        } else if (command == 35) {
            String encoding = getPref("enc");
            result = 1;
            BookReaderMidlet.list.setTitle(MenuRenderer.itemText(35));
            BookReaderMidlet.clearList();
            BookReaderMidlet.list.append(Strings.encodingDefault, null);
            BookReaderMidlet.list.append(Strings.encodingUnicode, null);
            BookReaderMidlet.list.append(Strings.encodingUnicodeBE, null);
            BookReaderMidlet.list.setSelectedIndex(encoding == null ? 0 : encoding.equals("") ? 1 : 2, true);
            FileLibrary.fillEncodingList(encoding);
            BookReaderMidlet.showList(4);
        } else if (command == 19
                || command == 20
                || command == 21
                || command == 22) {
            FileLibrary.clearCached(command);
            bookId = BookReaderMidlet.getProperty("lasttext");
            if (bookId == null) {
                FileLibrary.showDir(null);
            }
        } else if (command == 16) {
            String folder;
            if ((folder = BookReaderMidlet.getProperty("fs_libfolder")) != null
                    && folder.length() > 0) {
                FileLibrary.showDir(folder + "/");
            } else {
                alertText = Strings.noLibraryFolder;
                alertType = AlertType.WARNING;
            }
        } else if (command == 10) {
            FileLibrary.showDir(getPref("file"));
        } else if (command == 14) {
            String folder;
            if ((folder = FileLibrary.dirPath(
                    getPref("file"))) == null) {
                folder = FileLibrary.defaultLibraryPath();
            }
            editPropValue = FileLibrary.addName(folder, "filelist.props");
        } else if (command == 29) {
            newlineChar = newlineChar == 10 ? 13 : 10;
            setPref("nl", newlineChar);
        } else if (group == 16 || group == 17) {
            try {
                rendering = true;
                repaint();
                serviceRepaints();
                System.gc();
                if (command == 92) {
                    int fontSize;
                    int newSize;
                    if ((fontSize = BookReaderMidlet.getIntProperty("f_size." + ScreenLayout.fontId, renderer.fontInfo[1])) == 16) {
                        newSize = 8;
                    } else if (fontSize == 8) {
                        newSize = 0;
                    } else {
                        newSize = 16;
                    }

                    BookReaderMidlet.setProperty("f_size." + ScreenLayout.fontId, "" + newSize);
                } else if (command == 97) {
                    BookReaderMidlet.toggleProperty("f_bold." + ScreenLayout.fontId);
                } else if (command == 98) {
                    BookReaderMidlet.toggleProperty("f_ital." + ScreenLayout.fontId);
                } else if (command == 95) {
                    BookReaderMidlet.toggleProperty("f_invcol." + ScreenLayout.fontId);
                } else if (command == 96) {
                    BookReaderMidlet.toggleProperty("f_uicol." + ScreenLayout.fontId);
                } else if (command == 93 || command == 94) {
                    int spacing = BookReaderMidlet.getIntProperty("f_intlin." + ScreenLayout.fontId, 0)
                            + (command == 93 ? 1 : -1);
                    BookReaderMidlet.setIntProperty("f_intlin." + ScreenLayout.fontId, spacing);
                    showMessage(Integer.toString(spacing));
                    this.messageFlag = true;
                }

                int menuFont;
                if (command == 99) {
                    BookReaderMidlet.setProperty("menufont", null);
                    renderer.setFont(BookReaderMidlet.toInt(getPref("font"), 0));
                    result = 2;
                } else if (command == 100) {
                    renderer.changeFont(1, MenuRenderer.wideChars);
                    BookReaderMidlet.setProperty("menufont", "" + ScreenLayout.fontId);
                    result = 2;
                } else if (command == 90 || command == 91) {
                    ScreenLayout.fontId = BookReaderMidlet.toInt(getPref("font"), 0);
                    renderer.changeFont(command == 90 ? -1 : 1, unicodeText);
                    this.setPref("font", ScreenLayout.fontId);
                    if (!runByKey
                            && (menuFont = BookReaderMidlet.getIntProperty("menufont", ScreenLayout.fontId)) != ScreenLayout.fontId) {
                        renderer.setFont(menuFont);
                    }
                } else if (command == 90) {
                    renderer.changeFont(-1, unicodeText);
                } else if (command == 91) {
                    renderer.changeFont(1, unicodeText);
                } else {
                    renderer.setFont(ScreenLayout.fontId);
                }
            } finally {
                rendering = false;
            }
        } else if (command == 147) {
            showText(Strings.keyTestTitle + '\n' + Strings.pressHashToClose, 0, false);
        } else if (command == 142 || command == 143) {
            showText(buildInfo(command).toString(), 1, runByKey);
        } else if (command == 39) {
            autoState = 2;
        } else if (command == 40) {
            autoState = 2;
            editTitle = new StringBuffer(MenuRenderer.itemText(command))
                    .append(" [0-").append(bookSize - 1).append("]").toString();
        } else if (group == 21 && command != 119 && command != 123) {
            if (command == 116) {
                autoState = autoRunning ? 2 : 1;
                if (!runByKey) {
                    showMessage(autoState == 1
                            ? Strings.started : Strings.stopped);
                }
            } else {
                autoState = 1;
                int step = BookReaderMidlet.getIntProperty("as_step", 1000);
                if (command == 117) {
                    if (autoInterval > step) {
                        autoInterval -= step;
                    }

                    showMessage(Integer.toString(autoInterval));
                } else if (command == 118) {
                    if (autoInterval < 30000) {
                        autoInterval += step;
                    }

                    showMessage(Integer.toString(autoInterval));
                }
            }

            autoType = BookReaderMidlet.getIntProperty("as_type", 0);
            if (autoType == 2) {
                scrollOffset = -1;
            }

            BookReaderMidlet.setIntProperty("as_int", autoInterval);
        }

        String editProp;
        if (editPropValue == null && execResult != 0
                && (editProp = BookReaderMidlet.getProperty("" + command + ".editprop")) != null) {
            // a leading '%' marks a required value
            if (editProp.length() > 0 && editProp.charAt(0) == '%') {
                editProp = editProp.substring(1);
                constraints = TextField.NUMERIC;
            }
            editPropValue = this.resolveMenuText(editProp, command);
        }
        if (editPropValue != null) {
            this.createTextBox(editTitle != null ? editTitle : MenuRenderer.itemText(command), editPropValue, constraints, -9);
        }
        if (alertText != null) {
            String title = MenuRenderer.itemText(command);
            Alert alert = new Alert(title, alertText, null, alertType);
            alert.setTimeout(Alert.FOREVER);
            BookReaderMidlet.display.setCurrent(alert);
            result = 2;
        }
        if (autoState == 1) {
            autoRunning = true;
        } else if (autoState == 2) {
            autoRunning = false;
        }
        return result;
    }

    private String resolveMenuText(String key, int command) {
        String value;
        if (command == 39) {
            value = Integer.toString(position * 100 / bookSize);
        } else if (command == 40) {
            value = Integer.toString(position);
        } else {
            value = null;
            if (key.length() > 0) {
                value = BookReaderMidlet.getProperty(key);
                if (command == 18
                        || command == 17) {
                    String folder = null;
                    if (command == 17) {
                        folder = value;
                    } else {
                        String file;
                        if (command == 18
                                && (file = getPref("file")) != null) {
                            folder = FileLibrary.dirPath(file);
                        }
                    }

                    value = folder != null ? folder : FileLibrary.defaultLibraryPath();
                }
            }

            if (value == null) {
                value = "";
            }
        }
        return value;
    }

    private Image loadImage(char[] chars, int length, String imageFile) {
        Image image = null;
        int pos = 0;
        int matched = 0;

        while (chars[pos] <= 32) {
            ++pos;
        }

        while (matched < 7 && imgPrefix[matched] == chars[pos]) {
            ++pos;
            ++matched;
        }

        if (matched == 7) {
            int nameStart = pos;

            while (pos < length && chars[pos] > 32) {
                ++pos;
            }

            if (pos > nameStart) {
                String name = new String(chars, nameStart, pos - nameStart);
                String range;
                int colon;
                if ((range = getPref("img." + name)) != null
                        && (colon = range.indexOf(58)) > 0) {
                    int offset = BookReaderMidlet.toInt(range.substring(0, colon), -1);
                    int size = BookReaderMidlet.toInt(range.substring(colon + 1), -1);
                    if (offset != -1
                            && size != -1) {
                        if (imageData == null) {
                            try {
                                imageData = FileUtil.readBytes(imageFile, 50000);
                            } catch (Exception ex) {
                                imageData = new byte[0];
                            }
                        }

                        if (imageData != null && imageData.length > 0) {
                            image = Image.createImage(imageData, offset, size);
                        }
                    }
                }
            }
        }
        return image;
    }

    private void drawLines(Graphics graphics, boolean smooth) {
        int yOffset = 0;
        graphics.setFont(renderer.font);
        if (ScreenLayout.orientation == 1) {
            yOffset = ScreenLayout.screenWidth
                    - ScreenLayout.sideInset - renderer.fontHeight
                    - graphics.getTranslateX();
        }

        int margin = 0;
        boolean moreInfoLines =
                smooth || BookReaderMidlet.getProperty("incbotln") != null;
        int limit = 0;
        if (smooth) {
            limit = textHeight
                    - textHeight % renderer.lineHeight - scrollOffset;
            margin = 0 - scrollOffset;
            if (ScreenLayout.orientation != 1) {
                yOffset -= scrollOffset;
            } else {
                yOffset += scrollOffset;
            }
        }

        if (mode == 0) {
            pageEnd = -1;
            lineEnd = -1;
        }
        boolean moreLines = true;
        boolean prependExtraLine =
                BookReaderMidlet.getProperty("spareline") != null;
        int startOffset = renderer.offset;
        int lineLen = -1;
        int imgWidth = 0;
        boolean hasImages = getPref("hasimgs") != null;
        String imageFile = null;
        if (hasImages && ((imageFile = getPref("file")) != null)) {
            imageFile = FileLibrary.replaceExtension(imageFile, null, "bin");
        }

        boolean rtlMode;
        if (rtlMode = !this.unicodeText) {
            char[] table = ScreenLayout.defaultChars;
            if (ScreenLayout.customChars != null) {
                table = ScreenLayout.customChars;
            }

            rtlMode = table[200] == '\u05b8'
                    || table[200] == '\u0628';
        }
        int paraSpacingMode = 0;
        int paraExtraHeight = 0;
        if (mode == 0
                && (paraSpacingMode = BookReaderMidlet.getIntProperty("paraspace", 0)) != 0) {
            paraExtraHeight = paraSpacingMode == 1 ? 0
                    : paraSpacingMode == 2 ? renderer.lineHeight
                    : BookReaderMidlet.getIntProperty("paraspace_pt", 20) * renderer.lineHeight / 20;
        }

        while (moreLines && (lineLen = renderer.nextLine(textWidth)) >= 0) {
            int imgHeight = renderer.lineHeight;
            // empty lines are skipped when paragraphs get extra spacing
            if (paraSpacingMode != 0 && lineLen == 0) {
                continue;
            }

            if (lineLen > 0) {
                Image img;
                if (imageFile == null) {
                    img = null;
                } else {
                    img = loadImage(renderer.chars, lineLen, imageFile);
                }

                if (img != null) {
                    imgHeight = img.getHeight();
                    if (!ScreenLayout.uprightImages
                            && ScreenLayout.orientation != 0) {
                        imgWidth = imgHeight;
                        imgHeight = img.getWidth();
                    } else {
                        imgWidth = img.getWidth();
                    }
                } else if (paraSpacingMode != 0 && ScreenLayout.paraSpacing) {
                    imgHeight += paraExtraHeight;
                }

                if (margin >= limit) {
                    if (renderer.fontInfo[0] == 1
                            || img != null) {
                        graphics.setClip(0, 0, ScreenLayout.clipWidth, textHeight);
                    }

                    if (img != null) {
                        int imageY = margin;
                        if (ScreenLayout.orientation == 1) {
                            imageY -= ScreenLayout.textX
                                    - graphics.getTranslateX();
                        }

                        ScreenLayout.drawImage(graphics, img, (ScreenLayout.areaWidth - imgWidth) / 2, imageY);
                    } else {
                        int clipHeight;
                        if ((clipHeight = textHeight - margin) > renderer.fontHeight) {
                            clipHeight = renderer.fontHeight;
                        } else if (ScreenLayout.orientation == 1
                                && clipHeight < renderer.fontHeight) {
                            yOffset += renderer.fontHeight - clipHeight;
                        }

                        this.renderer.drawLine(graphics, lineLen, yOffset, textWidth, clipHeight, rtlMode);
                    }
                }
            }

            margin += imgHeight;
            if (ScreenLayout.orientation != 1) {
                yOffset += imgHeight;
            } else {
                yOffset -= imgHeight;
            }

            moreLines =
                    margin < textHeight
                            && (moreInfoLines || margin + renderer.lineHeight <= textHeight);
            if (mode == 0) {
                if (lineEnd == -1) {
                    lineEnd = renderer.offset;
                }

                if (moreLines == prependExtraLine) {
                    pageEnd = renderer.offset;
                }
            }
        }

        if (mode == 0) {
            if (lineLen == -1) {
                pageEnd = -1;
            } else if (pageEnd == -1) {
                pageEnd = lineEnd;
            }

            if (lineEnd >= 0) {
                lineEnd += bufferStart;
            }

            if (pageEnd >= 0) {
                pageEnd += bufferStart;
                if (position >= maxPosition) {
                    maxPosition = position;
                }
            } else {
                setPref("complete", "1");
                maxPosition = bookSize;
                autoRunning = false;
            }
        }
        renderer.offset = startOffset;
    }

    public final void saveState() {
        if (bookId != null) {
            setPref("pos", position);
            setPref("maxpos", maxPosition);
        }

    }

    private void setPref(String key, String value) {
        BookReaderMidlet.setProperty(bookId + key, value);
    }

    private void setPref(String key, int value) {
        BookReaderMidlet.setIntProperty(bookId + key, value);
    }

    private String getPref(String key) {
        return BookReaderMidlet.getProperty(bookId + key);
    }
}
