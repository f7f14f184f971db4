/*
 * Creates the one BookCanvas on the first start and shows it on every start, so a resume after a
 * pause returns to the same chapter and page.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** Starts the reader: the book with its chapter list, Open and Quit; it holds the book's commands. */
public class BookMIDlet extends MIDlet{
    /**
     * The book matches commands by identity, so only these final instances trigger its actions.
     */
    final Command forwardCommand=new Command("Forward", Command.SCREEN, 1);
    final Command backCommand=new Command("Back", Command.BACK, 1);
    final Command openCommand=new Command("Open", Command.OK, 1);
    final Command quitCommand=new Command("Quit", Command.EXIT, 1);
    final Command menuCommand=new Command("Menu", Command.SCREEN, 2);
    BookCanvas book=null;

    protected void startApp(){
        if(book==null){
            book=new BookCanvas(this, Display.getDisplay(this));
            book.showList();
        }
        book.display.setCurrent(book);
    }

    protected void pauseApp(){
    }

    protected void destroyApp(boolean unconditional){
    }
}
