import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public final class GameState
    extends FullCanvas
        implements GameListener, Runnable
{

    private static boolean needsRedraw;
    private static int tileIndexes[];
    private static int grid[][];
    private static byte mapData[];
    private static int difficulty;
    private static int turnCounter;
    private static int cursor;
    private static byte byteTable[];
    private static int menuItems[];
    public static Terrain spriteSheets[];
    private static byte settings[];
    private static int currentStage;
    private static int attackTurns;
    private static int eventCol;
    public static Graphics graphics = null;

    // state 0 initialises, 1 resets the cursor, 2 handles input, any other value draws
    private static void updateState(int state)
    {
        switch (state) {
        case 0:
            turnCounter = 1;
            difficulty = 4;
            needsRedraw = true;
           
            // A settings[1] of 0 or less counts as 4, so 6 gives 2, which the loop turns into the
            // index of the byteTable entry equal to it.
            cursor = (settings[1] > 0 ? settings[1] : 4) - 4;
            for(int i1 = 0; i1 < byteTable.length; i1++) {
                if(byteTable[i1] == cursor)
                    cursor = i1;
            }
            break;
        case 1:
            cursor = 0;
            break;
        case 2:
            int nextKey = 0;
            if((nextKey = handleInput(menuItems)) == 19)
                startLevel(4, mapData, false);
            
            else if(nextKey == 5 || nextKey == 18) {
                currentStage = 1;
                difficulty = 4 + byteTable[cursor];
                // An entry opens only if 4 plus its byteTable value is at most settings[1], or 4
                // when unset; e.g. value 3 needs settings[1] of 7.
                if(difficulty <= (settings[1] > 0 ? settings[1] : 4)) {
                	startLevel(7, mapData, true);
                    attackTurns = cursor;
                    eventCol = 0;
                }
            }
            // Keys 1 and 2 set the flag so the next draw call repaints.
            if(nextKey == 1 || nextKey == 2)
                needsRedraw = true;
             
            break;
        default:
            if(needsRedraw) {
                fillRectColor(0, 0, 128, 128, 993384);
                drawList(menuItems, cursor, 24, 10, false);
                if(byteTable[cursor] + 4 <= settings[1])
                    spriteSheets[0].draw(graphics, 0, 0, 128, 0);
                spriteSheets[0].draw(graphics, 4, 110, 128, 0);
                
            }
            
        }
    }

};
