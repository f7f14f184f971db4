/*
 * Starts BookMIDlet once in headless MicroEmulator and drives its single BookCanvas directly,
 * calling its command and key handlers and reading its fields. give runs a command and then forces
 * a paint. Loads run on their own thread, so open waits for the loader to hand the screen back
 * before any assertion. All tests share the one book, so each begins by returning it to the
 * chapter list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Drives the reader as MicroEmulator starts it, in this JVM. */
public class ReaderTest{
    static BookMIDlet midlet;
    static BookCanvas book;

    @BeforeClass
    public static void start() throws Exception{
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "BookMIDlet"});
        // Polls up to 200 times at 25 ms, about five seconds, because the emulator starts the
        // MIDlet asynchronously.
        for(int i=0;i<200 && MIDletBridge.getCurrentMIDlet()==null;i++){
            Thread.sleep(25);
        }
        midlet=(BookMIDlet)MIDletBridge.getCurrentMIDlet();
        book=midlet.book;
    }

    /** Each test begins on the chapter list with the first chapter selected. */
    @Before
    public void toList(){
        give(midlet.menuCommand);
        // Menu leaves the selection as it was, and a cancelled load leaves it at -1, so it is
        // reset here.
        book.selectedIndex=0;
    }

    static void give(Command c){
        book.commandAction(c, book);
        // Painting now matters: paint swaps in the list commands after a failed load, and
        // paintPage loads the part of each line it draws.
        book.serviceRepaints();
    }

    static Vector commands(Displayable d) throws Exception{
        // getCommands is not public, so reflection is the only way to see which commands a screen
        // holds.
        Method m=Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return (Vector)m.invoke(d);
    }

    /** Waits until the loader has handed the book back, loaded with its commands in place, or not. */
    static void waitForBook() throws Exception{
        // Done once the book is current and either has its page commands (a finished load) or has
        // bookOpen cleared (a cancelled or failed load); gives up after about ten seconds.
        for(int i=0;i<400 && !(book.display.getCurrent()==book
                && (book.chapterLoaded?commands(book).contains(midlet.menuCommand):!book.bookOpen));i++){
            Thread.sleep(25);
        }
        book.serviceRepaints();
    }

    static void open() throws Exception{
        give(midlet.openCommand);
        waitForBook();
    }

    static void assertOnList() throws Exception{
        assertFalse(book.chapterLoaded);
        Vector c=commands(book);
        assertEquals(2, c.size());
        assertTrue(c.contains(midlet.openCommand) && c.contains(midlet.quitCommand));
    }

    @Test
    public void openLoadsTheChosenChapter() throws Exception{
        // DOWN moves the selection from 0 to 1, the second chapter.
        book.keyPressed(book.getKeyCode(Canvas.DOWN));
        open();
        assertTrue(book.chapterLoaded);
        assertTrue(book.book_page_count>1);
        assertEquals("2. Belgae (Caesar)", book.chapterCaption);
        Vector c=commands(book);
        assertEquals(3, c.size());
        assertTrue(c.contains(midlet.forwardCommand) && c.contains(midlet.backCommand) && c.contains(midlet.menuCommand));
    }

    @Test
    public void forwardAndBackPageThroughBothParts() throws Exception{
        book.selectedIndex=1;
        open();
        give(midlet.backCommand);
        assertEquals(1, book.page);
        assertEquals(1, book.currentPart);
        boolean part2Painted=false;
        for(int p=2;p<=book.book_page_count;p++){
            give(midlet.forwardCommand);
            assertEquals(p, book.page);
            // paintPage reloads the part of each line it draws, so currentPart shows which part
            // the page came from.
            part2Painted|=book.currentPart==2;
        }
        assertTrue(part2Painted);
        // Forward on the last page keeps the page.
        give(midlet.forwardCommand);
        assertEquals(book.book_page_count, book.page);
        while(book.page>1){
            give(midlet.backCommand);
        }
        assertEquals(1, book.currentPart);
    }

    @Test
    public void menuReturnsToTheChapterList() throws Exception{
        open();
        give(midlet.menuCommand);
        assertOnList();
        book.selectedIndex=2;
        open();
        assertEquals("3. Orgetorix (Caesar)", book.chapterCaption);
    }

    @Test
    public void cancelReturnsToTheListAndOpenThenLoadsChapterOne() throws Exception{
        book.selectedIndex=2;
        give(midlet.openCommand);
        // The load may end before Cancel comes: the book returns to its list all the same.
        ChapterLoadCanvas loader=book.loader;
        Command cancel=(Command)commands(loader).elementAt(0);
        assertEquals("Cancel", cancel.getLabel());
        loader.commandAction(cancel, loader);
        waitForBook();
        assertOnList();
        // Cancel leaves the selection at -1, so the next Open computes chapter 0, which the loader
        // opens as chapter 1.
        assertEquals(-1, book.selectedIndex);
        Thread.sleep(200); // lets the cancelled load's thread stop before the next Open
        open();
        assertEquals("1. Gaul (Caesar)", book.chapterCaption);
    }

    @Test
    public void aMissingPartOrTooLittleMemoryShowsItsMessageOnTheList() throws Exception{
        book.selectedIndex=2;
        // One more part than exists makes the loader look for a missing part file; finally
        // restores the count for the other tests.
        book.chapterParts[2]++;
        try{
            open();
        }finally{
            book.chapterParts[2]--;
        }
        assertOnList();
        assertEquals("Could not load chapter! Installation seems to be corrupt", book.alertText);
        book.keyPressed(book.getKeyCode(Canvas.DOWN));
        assertEquals(null, book.alertText);
        // A buffer this large cannot be allocated, so the load fails for lack of memory.
        book.bufferSize=Integer.MAX_VALUE; // the first part's buffer cannot be had
        try{
            open();
        }finally{
            book.bufferSize=1024;
        }
        assertOnList();
        assertEquals("Could not load chapter! Out of memory?", book.alertText);
    }
}
