/*
 * Loads one chapter from packaged .bin resources while drawing a progress bar, and lays it out
 * into lines and pages stored on the shared BookCanvas. The constructor sizes the bar and picks
 * the title. run, the Runnable entry point, reads each part with loadPart and parses the optional
 * header of the first part and each '$' paragraph. It measures each paragraph's columns, wraps
 * them into two-line rows, builds the chapter caption and hands the display back to the book.
 * paint draws the bar from progress and progressMax, which run updates; commandAction and cancel
 * set the cancelled flag that run polls at every byte.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class ChapterLoadCanvas extends Canvas implements Runnable, CommandListener{
    private BookCanvas book;
    String loadingText=null;
    public Display display;
    public boolean cancelled=false;
    int width=0;
    int height=0;
    int marginX;
    int centerY;
    int barWidth;
    int barHeight;
    int pending=0;
    /**
     * Paragraphs parsed so far; paint fills the bar in proportion progress/progressMax.
     */
    int progress=1;
    /**
     * Stays 50 unless the first part has a header; a value of 0 leaves the bar empty instead of
     * dividing by zero.
     */
    int progressMax=50; //Total read from the chapter header
    /**
     * run repaints only when the paragraph count is a multiple of this, which limits redraws; it
     * becomes half of progressMax, at least 1.
     */
    int repaintInterval=25;
    InputStream dataStream=null;
    /**
     * Set by loadPart when allocating or reading fails; run checks it right after the first load.
     */
    boolean loadFailed=false;
    Class resourceClass=null;
    /**
     * Part being loaded, starting at the constructor's value; run advances it after each part, and
     * the header is only parsed while it is 1.
     */
    private int partIndex=1;
    private final Command cancelCommand =new Command("Cancel",  Command.BACK, 1);
    public ChapterLoadCanvas(BookCanvas book, Display display, int width, int height, int part){
        this.book=book;
        this.partIndex=part;
        resourceClass=getClass();
        this.display=display;
        this.height=height;
        this.width=width;
        // The bar spans the middle three quarters of the width: a 240-pixel screen gives marginX
        // 30 and barWidth 180.
        marginX=(width>>3);
        centerY=(height>>1);
        barWidth=width-(marginX<<1);
        barHeight=10;
        // Chapter numbers are 1-based; zero or negative is moved to 1 so chapterTitles[chapter-1]
        // stays in range.
        if(book.chapter<=0){
            book.chapter=1;
        }
        loadingText="Loading "+book.chapterTitles[book.chapter-1];
        this.addCommand(cancelCommand);
        this.setCommandListener(this);
    }
    protected void paint(Graphics g){
        try{
        g.setColor(0xFFFFFF);
        g.fillRect(0,0,width,height);

        g.setColor(0x000000);
        // The white fill covered the whole screen; later drawing is limited to the caption and bar
        // plus a 2-pixel border.
        g.setClip(marginX-2, centerY-book.fontHeight-2, barWidth+4, barHeight+book.fontHeight+4);

        g.setFont(book.font);
        g.drawString(loadingText, marginX, centerY-book.fontHeight, 0);

        g.setColor(0x000000);
        g.drawRect(marginX, centerY, barWidth, barHeight);
        g.setColor(0x0000CC);
        int barSpace=barWidth-3;
        // Fill length scales progress over the inner width: with barWidth 180, progress 25 of 50
        // gives 25*177/50 = 88 pixels, truncated by integer division.
        int filled=this.progressMax==0?0:this.progress * barSpace /this.progressMax;

        g.fillRect(marginX + 2,centerY + 2, filled, 7);

        // Once the load is done or cancelled, the next repaint also hands the screen back to the
        // book.
        if(cancelled || book.chapterLoaded){
            book.repaint();
            display.setCurrent(book);
        }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
   private void startLoad(){
        // Drop the previous chapter buffer before a new one is allocated.
        book.chapterData=null;
        book.currentPart=1;

        loadPart(partIndex);
    }
    public void loadPart(int part){
        dataStream=null;
        book.dataLength=0;
        book.currentPart=part;
        // Part 1 is "/bin/<chapter>.bin"; later parts use a suffix one less than the part, so
        // chapter 3 part 2 reads "/bin/3-1.bin".
        if(part==1){//First part, differs..
            dataStream=resourceClass.getResourceAsStream("/bin/"+book.chapter+".bin");
        }else{
            dataStream=resourceClass.getResourceAsStream("/bin/"+book.chapter+"-"+(part-1)+".bin");
        }
        try{
            // Each part gets a fresh buffer of bufferSize bytes; the count readData returns goes
            // into dataLength, which bounds every later scan of chapterData.
            book.chapterData = new byte[book.bufferSize];
        	book.dataLength=book.readData(book.chapterData, dataStream);
        }catch(Exception e){
            loadFailed=true;
            e.printStackTrace();
        }
    }
    public void run(){
        try{
            // Load the first part before layout; a failure shows the memory alert and returns
            // before any layout state is touched.
            startLoad();
            if(loadFailed){
                book.showAlert("Could not load chapter! Not enough memory","Could not load chapter",1);
                book.display.setCurrent(book);
                return;
            }
            // Reset the counters the book reads, so a previous chapter's lines and pages are not
            // reused.
            book.lineCount=0;
            book.book_page_count=1;
            book.authorOffset=0;
            book.authorEnd=0;
            book.paragraphTotal=0;

            int y=2; //Vertical position on the current screen page
            int pageNumber=1;
            // Usable line width leaves room for one 'A' on top of both side margins.
            int maxLineWidth=width-book.marginLeft-book.marginRight-book.charWidths[65];
            // Only the first 300 entries are cleared; paragraphFirstLine must read 0 for a
            // paragraph not yet seen.
            for(int i=0;i<300;i++){
                book.paragraphFirstLine[i]=0;
                book.primaryText[i]=0;
                book.secondaryText[i]=0;
                book.paragraphOffsets[i]=0;
            }
            // Per-column pixel widths of the current paragraph, with room for 30 columns.
            short[] primaryWidths=new short[30];
            short[] secondaryWidths=new short[30];
            boolean headerChecked=false;
            int paragraph=0;
            //***LOAD LOOP***:
            for(int loadIndex=1;loadIndex<=book.chapterParts[book.chapter-1];++loadIndex){
                // A null stream means the resource is absent: reset the book, flag cancelled and
                // stop.
                if(dataStream==null){
                    try{
                        book.lineCount=0;
                        book.needsReset=true;
                        book.chapterLoaded=false;
                        book.bookOpen=false;
                        book.showAlert("Could not load chapter! Installation seems to be corrupt","Could not load chapter",1);
                        this.cancelled=true;
                        book.repaint();
                        display.setCurrent(book);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    return;
                }
                // The bytes are already in chapterData, so the stream is closed before parsing.
                try{
                    dataStream.close();
                }catch(Exception e){
                    e.printStackTrace();
                    return;
                }
                // Scan byte by byte; cancelled is polled at every byte, so a cancel stops the load
                // almost at once and clears the book.
                for(int i=0;i<book.dataLength;++i){
                    if(cancelled){
                        book.needsReset=true;
                        book.chapterLoaded=false;
                        book.lineCount=0;
                        book.bookOpen=false;
                        book.chapterData=null;
                        return;
                    }
                    if(book.chapterData==null){
                        break;
                    }
                    // Only the first byte of the first part is tested for the header;
                    // headerChecked is set on that byte either way.
                    if(partIndex==1 && !headerChecked){
                        headerChecked=true;
                        //Header of the first part: <s ...>, holds the total count in quotes
                        if(i==0 && book.chapterData[i]=='<' && book.chapterData[i+1]=='s' && book.authorOffset==0){
                            // The header text starts after the five opening bytes and runs up to
                            // authorEnd, the index of its closing quote.
                            book.authorOffset=5;
                            int n2=5;
                            // Scan to the closing quote of the header text; n2+1 ends on it.
                            while(book.chapterData[n2+1]!='"'){
                                n2++;
                            }
                            book.authorEnd=n2+1;
                            // The total starts five bytes past that quote and is read as decimal
                            // digits up to the next quote: '1','2','3' give 1, then 12, then 123.
                            int q=n2+6;
                            book.paragraphTotal=0;
                            while(true){
                                book.paragraphTotal+=book.chapterData[q]-48;
                                if(book.chapterData[q+1]=='"'){
                                    break;
                                }
                                book.paragraphTotal*=10;
                                q++;
                            }
                            // Resume past the number's closing quote (the loop's ++i adds one
                            // more) with the bar rescaled: a total of 120 repaints every 60
                            // paragraphs.
                            i=q+2;
                            progressMax=book.paragraphTotal;
                            repaintInterval=progressMax>>1;
                            if(repaintInterval==0){
                                repaintInterval=1;
                            }
                            progress=1;
                            continue;
                        }
                    }
                    // Each '$' opens a paragraph: a primary line, then after the first newline a
                    // secondary line beginning past the next '=', ended by a second newline.
                    if(book.chapterData[i]=='$'){
                        int secondaryLength=0;
                        int primaryLength=0;
                        paragraph++;
                        i++;
                        int start=i;

                        // Paragraph numbers keep counting across parts, so progress and the
                        // per-paragraph arrays cover the whole chapter.
                        progress=paragraph;

                        if(progress% repaintInterval ==0){
                            repaint();
                        }

                        // Record first line and byte offset only on the first visit; the offset is
                        // relative to the buffer of the part holding the paragraph.
                        if(book.paragraphFirstLine[paragraph]==0){
                            book.paragraphFirstLine[paragraph]=(short)book.lineCount;
                            book.paragraphOffsets[paragraph]=start;
                        }
                        //First text line goes to primaryText, the line after '=' to secondaryText
                        boolean inSecond=false;
                        int ii=start;
                        while(ii<book.dataLength){
                            byte c=book.chapterData[ii];
                            // First newline: jump to the next '=' and start the secondary line on
                            // the byte after it; with no '=', ii just moves one past the newline.
                            if(c==10 && !inSecond){
                                inSecond=true;
                                for(int k=ii;k<book.dataLength;k++){
                                    if(book.chapterData[k]=='='){
                                        ii=k;
                                        break;
                                    }
                                }
                                ii++;
                                continue;
                            }
                            if(c==10){
                                break;
                            }
                            if(!inSecond){
                                book.primaryText[primaryLength++]=c;
                            }else{
                               // Secondary bytes other than space are shifted up by one before
                               // being stored as chars, and their widths are looked up on the
                               // shifted value.
                               if(c!=' '){
                                   c++;//Char Offset
                               }
                                book.secondaryText[secondaryLength++]=(char)c;
                            }
                            ii++;
                        }
                        // i now sits on the closing newline or at dataLength; a paragraph cut off
                        // by the end of the buffer is not laid out.
                        i=ii;
                        if(i<book.dataLength){
                            //Calculate size of each column:
                            for(int k=0;k<30;++k){
                                primaryWidths[k]=0;
                                secondaryWidths[k]=0;
                            }
                            // columnCount comes only from the primary text: one more than its '|'
                            // count.
                            int columnCount=0;
                            int column=0;
                            for (int k=0;k<primaryLength;++k){
                                byte c=book.primaryText[k];
                                // A '|' closes a column; every column but the first gets a space's
                                // width added as it closes.
                                if(c=='|'){
                                    if(column != 0){
                                        primaryWidths[column]+=book.charWidths[32];
                                    }
                                    ++columnCount;
                                    ++column;
                                }
                                else if(c!='#'){
                                    if(c=='&'){
                                        primaryWidths[column]+=6;
                                    }else if((c&0xFF)<240){
                                        primaryWidths[column]+=8;
                                    }
                                }
                            }
                            // The last column also gets a space's width and is counted.
                            primaryWidths[column]+=book.charWidths[32];
                            columnCount++;
                            column=0;
                            // Secondary widths come from the font table per char and are matched
                            // to the primary columns by position.
                            for(int k=0;k<secondaryLength;++k){
                                char c=book.secondaryText[k];
                                if(c=='|'){
                                    if(column!=0){
                                        secondaryWidths[column]+=book.charWidths[32];
                                    }
                                    ++column;
                                }else{
                                    secondaryWidths[column]+=book.charWidths[c];
                                }
                            }
                            secondaryWidths[column]+=book.charWidths[32];

                            //Split the columns into lines that fit the screen width:
                            int rowWidth=0;
                            int firstColumn=0;
                            int columnsInRow=0;
                            // Greedy wrap: each column costs the wider of its two lines; once the
                            // sum reaches maxLineWidth, the columns before this one form a row and
                            // this one starts the next. Widths 80, 90, 60 with a limit of 200 give
                            // rows of columns 0-1 and column 2. k!=0 keeps the first column on a
                            // row even when it alone is too wide.
                            for(int k=0;k<columnCount;++k){
                                rowWidth+=secondaryWidths[k]>primaryWidths[k]?secondaryWidths[k]:primaryWidths[k];
                                if(rowWidth>=maxLineWidth && k!=0){
                                    rowWidth=secondaryWidths[k]>primaryWidths[k]?secondaryWidths[k]:primaryWidths[k];
                                    book.lineParagraph[book.lineCount]=(short)paragraph;
                                    book.linePart[book.lineCount]=(short)partIndex;
                                    // Each row takes two lines: type 1 for the primary text, 26
                                    // pixels tall, then type 2 for the secondary text at font
                                    // height, each followed by 2 pixels.
                                    book.lineType[book.lineCount]=1;
                                    // Packs the first column above 5 bits and the count below:
                                    // first column 4 with 3 columns gives 4*32+3 = 131.
                                    book.lineColumns[book.lineCount]=(short)(firstColumn<<5|columnsInRow);
                                    book.lineCount++;
                                    y+=26;
                                    y+=2;
                                    // Start a new page at the secondary line when it would not fit
                                    // above bottomMargin; pageStartLine[p] is the first line of
                                    // page p.
                                    if(y+book.fontHeight>=height-book.bottomMargin){
                                        book.pageStartLine[++pageNumber]=(short)book.lineCount;
                                        y=2;
                                    }
                                    book.lineParagraph[book.lineCount]=(short)paragraph;
                                    book.linePart[book.lineCount]=(short)partIndex;
                                    book.lineType[book.lineCount]=2;
                                    book.lineColumns[book.lineCount]=(short)(firstColumn<<5|columnsInRow);
                                    book.lineCount++;
                                    y+=book.fontHeight;
                                    y+=2;
                                    // After the secondary line, break the page if the next primary
                                    // line would not fit.
                                    if(y+26>=height-book.bottomMargin){
                                        book.pageStartLine[++pageNumber]=(short)book.lineCount;
                                        y=2;
                                    }
                                    firstColumn+=columnsInRow;
                                    columnsInRow=1;
                                }else{
                                    columnsInRow++;
                                }
                            }
                            // Emit the last, partly filled row of the paragraph the same way.
                            book.lineParagraph[book.lineCount]=(short)paragraph;
                            book.linePart[book.lineCount]=(short)partIndex;
                            book.lineType[book.lineCount]=1;
                            book.lineColumns[book.lineCount]=(short)(firstColumn<<5|columnsInRow);
                            book.lineCount++;
                            y+=26;
                            y+=2;
                            if(y+book.fontHeight>=height-book.bottomMargin){
                                book.pageStartLine[++pageNumber]=(short)book.lineCount;
                                y=2;
                            }
                            book.lineParagraph[book.lineCount]=(short)paragraph;
                            book.linePart[book.lineCount]=(short)partIndex;
                            book.lineType[book.lineCount]=2;
                            book.lineColumns[book.lineCount]=(short)(firstColumn<<5|columnsInRow);
                            book.lineCount++;
                            y+=book.fontHeight;
                            // 4 pixels after the last row separate paragraphs.
                            y+=4;
                            if(y+26>=height-book.bottomMargin){
                                // No page is opened when the paragraph ends at the buffer's last
                                // byte.
                                if(i!=book.dataLength-1){
                                    book.pageStartLine[++pageNumber]=(short)book.lineCount;
                                    y=2;
                                }
                            }
                        }
                    }//Done with text $
                }
                // Sentinels after a part: the byte end of the last paragraph and a page start one
                // past the last line, giving the last page an upper bound.
                book.paragraphOffsets[paragraph+1]=book.dataLength;
                book.pageStartLine[pageNumber+1]=(short)(book.lineCount+1);
                book.linePart[book.lineCount]=(short)partIndex;
                //Proceed to next part if there is one.
                if(++partIndex<=book.chapterParts[book.chapter-1]){
                    book.lineCount++;
                    book.linePart[book.lineCount]=(short)partIndex;
                    loadPart(partIndex);
                    continue;
                }
                break;
            }
            // With several parts chapterData holds the last one, so part 1 is read again, also
            // resetting currentPart to 1, for the header bytes used below.
            if(book.chapterParts[book.chapter-1]!=1){loadPart(1);dataStream.close();}
            int titleWidth=0;
            // Holds " (", the header text and ")", sized by the same pixel bound that limits pos
            // in the copy loop.
            char[] auth=new char[maxLineWidth-book.charWidths[65]];
            auth[0]=' ';
            auth[1]='(';
            //Width of " (" and ")" around the header text
            int captionWidth=book.charWidths[32]+book.charWidths[40]+book.charWidths[41];
            int titleLength=book.chapterTitles[book.chapter-1].length();
            try{
                byte[] titleBytes=book.chapterTitles[book.chapter-1].getBytes("UTF-8");
                for(int k=0;k<titleBytes.length;++k){
                    // Sums one width per UTF-8 byte.
                    titleWidth+=book.charWidths[titleBytes[k]&255];
                }
            }catch(Exception e){
                // If UTF-8 encoding fails, estimate with the character count plus 10.
                titleWidth=titleLength+10;
            }
            int pos=2;
            // Copy the header text between authorOffset and authorEnd while summing widths; when
            // pos+2 passes the bound the loop stops without advancing, so the ')' overwrites the
            // last copied char.
            for(int i=book.authorOffset+1;i<=book.authorEnd-1;++i){
                byte c=book.chapterData[i];
                if(c=='"')break;
                captionWidth+=book.charWidths[c];
                auth[pos]=(char)c;
                if(pos+2>maxLineWidth-book.charWidths[65] || c=='"')break;++pos;
            }auth[pos]=')';
            //Chapter number, title of chapter, header text in brackets
            if(captionWidth+titleWidth+5>maxLineWidth-book.charWidths[65]){
                book.chapterCaption=String.valueOf(book.chapter)+"."+
                    (new String(auth, 0, pos+1));
            }else{
                book.chapterCaption=String.valueOf(book.chapter)+". "+book.chapterTitles[book.chapter-1]+
                    (new String(auth, 0, pos+1));
            }
            // pageNumber is the last page started, hence the page count.
            book.book_page_count=pageNumber;
            book.chapterLoaded=true;

            book.loadPending = false;
            // A cancel that arrives after the scan still undoes the load.
            if(cancelled){
                book.needsReset=true;
                book.chapterLoaded=false;
                book.lineCount=0;
                book.bookOpen=false;
                book.chapterData=null;
            }if(cancelled||book.chapterLoaded){
                // Switch the book to reading commands: forward, back and menu in, open and quit
                // out.
                if(book.chapterLoaded){
                    book.addCommand(book.commands.forwardCommand);
                    book.addCommand(book.commands.backCommand);
                    book.removeCommand(book.commands.openCommand);
                    book.removeCommand(book.commands.quitCommand);
                    book.addCommand(book.commands.menuCommand);
                }
                book.repaint();
                display.setCurrent(book);
            }
        }catch(OutOfMemoryError e){
            book.showAlert("Could not load chapter! Out of memory?","Could not load chapter",1);
            book.chapterData=null;
            book.chapterCaption=null;
            book.needsReset=true;
            book.loadRequested=false;
            book.chapterLoaded=false;
            book.lineCount=0;
            book.bookOpen=false;

            book.repaint();
            display.setCurrent(book);
        }catch(Exception e){
            e.printStackTrace();
            book.chapterData=null;
            book.chapterCaption=null;
            book.needsReset=true;
            book.loadRequested=false;
            book.chapterLoaded=false;
            book.lineCount=0;
            book.bookOpen=false;

            book.repaint();
            display.setCurrent(book);
        }
    }
    public void cancel(){
        // Only sets the flag; run notices it at its next byte or at the end.
        cancelled=true;
    }

    public void commandAction(final Command c, final Displayable displayable) {
        if ( c == this.cancelCommand ) {
            cancel();
            // The book's chapter state is cleared here as well, so it shows no chapter even before
            // run notices the flag.
            book.chapterData=null;
            book.selectedIndex =-1;
            book.bookOpen=false;
            book.chapterLoaded=false;
            book.lineCount=0;
            book.chapterCaption=null;
            book.needsReset=true;
            book.repaint();
            display.setCurrent(book);
        }
    }
}
