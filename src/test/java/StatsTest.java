/*
 * Opens three stats pages from the menu. On the needs page it turns a page and scrolls. On the
 * skills page it chooses a skill and a level to show their detail text. On the rewards page it
 * shows the code for the one claimed reward and ??? for the next.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 9: the needs as bars, the skills with their levels, the rewards with their codes. */
public class StatsTest extends InGame {
    @Test
    public void needsSkillsAndRewards() {
        tameGame("Al");
        game.skillLevels[1] = 150;
        game.rewardsClaimed = 1;

        play.menu(Text.get(101), Text.get(94));
        assertEquals(2, game.subState);
        assertEquals(wrapped(Text.get(106), 20), get("menuItems"));
        play.key(Play.SOFT_LEFT);
        assertEquals(1, intOf("subPage"));
        play.keys(Play.DOWN, 3);
        assertEquals(2, intOf("scrollOffset"));
        play.key(Play.SOFT_RIGHT);

        play.menu(Text.get(101), Text.get(96));
        assertEquals(3, game.subState);
        assertEquals(wrapped(Text.get(153), 20), get("menuItems"));
        play.key(Play.FIRE);
        play.key(Play.RIGHT);
        assertEquals(1, intOf("skillIndex"));
        assertEquals(1, intOf("skillLevelIndex"));
        play.key(Play.FIRE);
        // Skill 1 was set to 150 above, and the expected last line formats that value against 50.
        assertEquals(wrapped(Text.format(152, Text.get(155)) + "\n" + Text.format(151, Text.get(156)) + "\n"
                + Text.formatNumber(150, 50), 20), get("menuItems"));
        play.keys(Play.SOFT_RIGHT, 2);

        play.menu(Text.get(101), Text.get(95));
        assertEquals(4, game.subState);
        assertEquals(wrapped(Text.format(189, "df34hkj"), 80), get("menuItems"));
        play.key(Play.RIGHT);
        // Only one reward is claimed, so the next one is still locked and shows as ???.
        assertEquals(wrapped("???", 80), get("menuItems"));
    }
}
