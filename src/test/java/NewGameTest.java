/*
 * Plays a fresh game from the sign through the intro to the name question, then answers the name,
 * nickname and birthday questions through the game's forms. A blank answer is refused: a new form
 * comes back and playerName stays empty. The loop forces the behaviour timer until both the
 * nickname and the birthday questions have been asked, dismissing remarks that appear in between.
 * The birthday form's date is then confirmed by its command.
 */
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 3: the sign and intro, then the lemming's questions: name, nickname and birthday. */
public class NewGameTest extends InGame {
    @Test
    public void signIntroAndTheLemmingsQuestions() {
        begin(Play.fresh().skipSplash());
        play.key(Play.SOFT_LEFT);
        assertEquals(6, game.screenState);
        play.untilMessage(179);
        play.key(Play.SOFT_LEFT);
        play.untilScreenState(3);
        assertEquals(wrap(Text.get(113), game.bubbleWidth - 20), get("menuItems"));

        play.key(Play.SOFT_LEFT);
        Form form = play.form();
        assertEquals(Text.get(113), ((StringItem) form.get(0)).getText());
        play.answer("   ");
        assertTrue(play.form() != form);
        assertEquals("", game.playerName);
        play.answer("Al");
        assertEquals("Al", game.playerName);
        play.untilScreenState(0);

        boolean[] asked = new boolean[3];
        for (int n = 0; n < 40 && !(asked[1] && asked[2]); n++) {
            game.behaviorTimer = 0;
            Play.until("a question or a remark", () -> game.screenState == 2 || game.screenState == 3);
            if (game.screenState == 2) {
                play.key(Play.SOFT_LEFT);
                play.key(Play.SOFT_RIGHT);
                continue;
            }
            int question = intOf("textVariant");
            asked[question] = true;
            play.key(Play.SOFT_LEFT);
            if (question == 1) {
                play.answer("Ally");
            } else {
                form = play.form();
                ((DateField) form.get(1)).setDate(new Date(86400000L * 200));
                play.command(form, 4);
            }
            play.untilScreenState(0);
        }
        assertEquals("Ally", game.nickname);
        Calendar birthday = Calendar.getInstance();
        birthday.setTime(game.birthDate);
        assertEquals(Calendar.JULY, birthday.get(Calendar.MONTH));
        assertFalse(game.birthDate.getTime() == 0L);
    }
}
