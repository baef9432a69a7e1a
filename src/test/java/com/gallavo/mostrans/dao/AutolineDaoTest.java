/*
 * Saves both directions of one route, with the same number and days, through AutolineDao. It looks
 * each one up by a hash built from number, days and direction text, and by favorite id. The
 * direction text is "start - end" for true and "end - start" for false. Robolectric's close guard
 * checks that lookups leave no cursor open. Deleting one direction must leave the other in place.
 */
package com.gallavo.mostrans.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.gallavo.mostrans.activity.autoline.NoIntervalsActivity;
import com.gallavo.mostrans.beans.AutolineView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCloseGuard;

/** AutolineDao: a favorite is number, days and direction; both directions of one route are kept apart. */
@RunWith(RobolectricTestRunner.class)
public class AutolineDaoTest {

    private static AutolineView view(boolean direction) {
        AutolineView view = new AutolineView();
        view.setElementId(501);
        view.setNumber("437м");
        view.setDays("bd");
        view.setDirection(direction);
        view.setStartName("Вокзал");
        view.setEndName("Речной причал");
        // Each direction gets its own interval, so every lookup proves which row it returned.
        view.setInterval1(direction ? "12 мин" : "15 мин");
        return view;
    }

    @Test
    public void bothDirectionsAreSeparateFavorites() {
        // The DAO needs a Context; a set-up activity serves.
        AutolineDao dao = new AutolineDao(Robolectric.buildActivity(NoIntervalsActivity.class).setup().get());
        AutolineView there = view(true);
        AutolineView back = view(false);
        dao.saveFavorite(there);
        dao.saveFavorite(back);

        // getHash takes the direction as display text; "Речной причал - Вокзал" is the false
        // direction, so this finds back.
        AutolineView found = dao.getByHash(dao.getHash("437м", "bd", "Речной причал - Вокзал"));
        assertEquals(back.getFavoriteId(), found.getFavoriteId());
        assertEquals("Речной причал - Вокзал", found.getDirection());
        assertEquals("15 мин", found.getInterval1());
        assertEquals("Вокзал - Речной причал", dao.getById((int) there.getFavoriteId()).getDirection());

        // Each lookup closes its cursor: no cursor window is left open.
        int open = ShadowCloseGuard.getErrors().size();
        dao.getByHash(dao.getHash("437м", "bd", "Вокзал - Речной причал"));
        dao.getById((int) back.getFavoriteId());
        // Here the direction is given as the code "BA", which together with back's id returns
        // back's row.
        assertEquals("15 мин", dao.getByIdDaysDirection((int) back.getFavoriteId(), "bd", "BA").getInterval1());
        // The error count is compared with its value before these lookups, so open cursors left by
        // earlier code do not affect the check.
        assertEquals(open, ShadowCloseGuard.getErrors().size());

        // Deleting by back's favorite id removes only that row; the other direction is still found
        // by its hash.
        dao.delete(found.getFavoriteId());
        assertNull(dao.getById((int) back.getFavoriteId()));
        assertEquals("12 мин", dao.getByHash(dao.getHash("437м", "bd", "Вокзал - Речной причал")).getInterval1());
    }
}
