import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The book: the list of chapter titles until a chapter is opened, then the pages that
 * ChapterLoadCanvas laid out, one at a time.
 */
public class BookCanvas extends Canvas implements CommandListener{
    public Display display;
    BookMIDlet commands;
    Font font=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    Font primaryFont=Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    int fontHeight=font.getHeight();
    int[] charWidths=new int[256];
    int marginLeft=2;
    int marginRight=2;
    int bottomMargin=fontHeight+4;
    //The sample book: the files of chapter N are /bin/N.bin and /bin/N-1.bin, ...
    String[] chapterTitles={"Gaul", "Belgae", "Orgetorix"};
    int[] chapterParts={1, 2, 1};
    int chapter=0;
    int selectedIndex=0;
    byte[] chapterData=null;
    int bufferSize=1024;
    int dataLength=0;
    int currentPart=1;
    int lineCount=0;
    int book_page_count=1;
    int authorOffset=0;
    int authorEnd=0;
    int paragraphTotal=0;
    String chapterCaption=null;
    short[] paragraphFirstLine=new short[300];
    byte[] primaryText=new byte[300];
    char[] secondaryText=new char[300];
    int[] paragraphOffsets=new int[300];
    short[] lineParagraph=new short[400];
    short[] linePart=new short[400];
    short[] lineColumns=new short[400];
    byte[] lineType=new byte[400];
    short[] pageStartLine=new short[100];
    boolean chapterLoaded=false;
    boolean bookOpen=false;
    boolean needsReset=false;
    boolean loadPending=false;
    boolean loadRequested=false;
    int page=1;
    ChapterLoadCanvas loader=null;
    String alertTitle=null;
    String alertText=null;

    public BookCanvas(BookMIDlet commands, Display display){
        this.commands=commands;
        this.display=display;
        for(int i=0;i<256;i++){
            charWidths[i]=font.charWidth((char)i);
        }
        setCommandListener(this);
    }

    /**
     * Reads the stream into the buffer, as far as it has room, and returns how many bytes it read;
     * a missing resource (a null stream) reads none, and the loader reports it.
     */
    public int readData(byte[] buffer, InputStream in) throws IOException{
        int n=0;
        int read;
        while(in!=null && n<buffer.length && (read=in.read(buffer, n, buffer.length-n))>0){
            n+=read;
        }
        return n;
    }

    /** The message stays on the book's screen until the next key or command. */
    public void showAlert(String text, String title, int type){
        alertTitle=title;
        alertText=text;
        repaint();
    }

    void showList(){
        removeCommand(commands.forwardCommand);
        removeCommand(commands.backCommand);
        removeCommand(commands.menuCommand);
        addCommand(commands.openCommand);
        addCommand(commands.quitCommand);
    }

    protected void paint(Graphics g){
        // A cancelled or failed load leaves the book on its chapter list.
        if(needsReset){
            needsReset=false;
            showList();
        }
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0x000000);
        g.setFont(font);
        if(chapterLoaded){
            paintPage(g);
        }else{
            for(int i=0;i<chapterTitles.length;i++){
                int y=2+i*(fontHeight+2);
                if(i==selectedIndex){
                    g.fillRect(0, y, getWidth(), fontHeight);
                    g.setColor(0xFFFFFF);
                }
                g.drawString((i+1)+". "+chapterTitles[i], marginLeft, y, Graphics.TOP|Graphics.LEFT);
                g.setColor(0x000000);
            }
        }
        if(alertText!=null){
            paintAlert(g);
        }
    }

    /** Page p holds the lines from pageStartLine[p] up to the next page's start. */
    void paintPage(Graphics g){
        int y=2;
        for(int line=pageStartLine[page];line<pageStartLine[page+1];line++){
            if(lineType[line]==0){
                continue;
            }
            if(linePart[line]!=currentPart){
                loader.loadPart(linePart[line]);
                try{
                    loader.dataStream.close();
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
            paintLine(g, line, y);
            if(lineType[line]==1){
                y+=28;
            }else{
                boolean paragraphGoesOn=lineType[line+1]==1 && lineParagraph[line+1]==lineParagraph[line];
                y+=fontHeight+(paragraphGoesOn?2:4);
            }
        }
        g.setFont(font);
        int captionY=getHeight()-bottomMargin+2;
        g.drawString(chapterCaption, marginLeft, captionY, Graphics.TOP|Graphics.LEFT);
        g.drawString(page+"/"+book_page_count, getWidth()-marginRight, captionY, Graphics.TOP|Graphics.RIGHT);
    }

    /**
     * Draws the line's columns of its paragraph's primary (type 1) or secondary (type 2) text; a
     * column is as wide as the wider of the two, measured as the loader measures them.
     */
    void paintLine(Graphics g, int line, int y){
        int first=lineColumns[line]>>5;
        int end=first+(lineColumns[line]&31);
        int p=paragraphOffsets[lineParagraph[line]];
        int s=p;
        while(chapterData[s]!=10){
            s++;
        }
        while(chapterData[s]!='='){
            s++;
        }
        s++;
        g.setFont(lineType[line]==1?primaryFont:font);
        int primaryY=y+(26-primaryFont.getHeight())/2;
        int x=marginLeft;
        for(int k=0;k<end;k++){
            boolean shown=k>=first;
            int primaryWidth=0;
            for(;chapterData[p]!='|' && chapterData[p]!=10;p++){
                int c=chapterData[p]&255;
                int w=c=='&'?6:(c=='#' || c>=240)?0:8;
                if(shown && lineType[line]==1 && w>0){
                    g.drawChar((char)c, x+primaryWidth, primaryY, Graphics.TOP|Graphics.LEFT);
                }
                primaryWidth+=w;
            }
            if(chapterData[p]=='|'){
                p++;
            }
            int secondaryWidth=0;
            // Secondary bytes are stored one lower, spaces aside; a stored '{' is the shown '|'.
            for(;chapterData[s]!='{' && chapterData[s]!=10;s++){
                char c=(char)(chapterData[s]==' '?' ':chapterData[s]+1);
                if(shown && lineType[line]==2){
                    g.drawChar(c, x+secondaryWidth, y, Graphics.TOP|Graphics.LEFT);
                }
                secondaryWidth+=charWidths[c];
            }
            if(chapterData[s]=='{'){
                s++;
            }
            if(shown){
                x+=(primaryWidth>secondaryWidth?primaryWidth:secondaryWidth)+charWidths[32];
            }
        }
    }

    void paintAlert(Graphics g){
        int width=getWidth()-16;
        g.setColor(0xFFFFFF);
        g.fillRect(4, 4, getWidth()-8, 6*fontHeight+8);
        g.setColor(0x000000);
        g.drawRect(4, 4, getWidth()-9, 6*fontHeight+7);
        g.drawString(alertTitle, 8, 6, Graphics.TOP|Graphics.LEFT);
        int y=8+fontHeight;
        int start=0;
        while(start<alertText.length()){
            // Wraps at the last space that lets the line fit.
            int end=alertText.length();
            int space;
            while(font.substringWidth(alertText, start, end-start)>width
                    && (space=alertText.lastIndexOf(' ', end-1))>start){
                end=space;
            }
            g.drawString(alertText.substring(start, end), 8, y, Graphics.TOP|Graphics.LEFT);
            y+=fontHeight;
            start=end+1;
        }
    }

    protected void keyPressed(int keyCode){
        alertText=null;
        if(!chapterLoaded){
            int action=getGameAction(keyCode);
            if(action==UP && selectedIndex>0){
                selectedIndex--;
            }else if(action==DOWN && selectedIndex<chapterTitles.length-1){
                selectedIndex++;
            }
        }
        repaint();
    }

    public void commandAction(Command c, Displayable d){
        alertText=null;
        if(c==commands.openCommand){
            // With nothing selected, chapter is 0 and ChapterLoadCanvas opens chapter 1.
            chapter=selectedIndex+1;
            page=1;
            // Line indexes that the loader skips keep type 0 and draw nothing.
            for(int i=0;i<lineType.length;i++){
                lineType[i]=0;
            }
            bookOpen=true;
            loadRequested=true;
            loadPending=true;
            loader=new ChapterLoadCanvas(this, display, getWidth(), getHeight(), 1);
            display.setCurrent(loader);
            new Thread(loader).start();
        }else if(c==commands.forwardCommand){
            if(page<book_page_count){
                page++;
            }
        }else if(c==commands.backCommand){
            if(page>1){
                page--;
            }
        }else if(c==commands.menuCommand){
            chapterLoaded=false;
            bookOpen=false;
            showList();
        }else if(c==commands.quitCommand){
            commands.notifyDestroyed();
        }
        repaint();
    }
}
