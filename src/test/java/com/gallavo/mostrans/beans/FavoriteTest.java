/*
 * Pins down which Favorite fields make up its identity. A favorite keeps its key and equality
 * after a custom name, a book key or a new stop ordinal, and after conversion to
 * FavoriteTransportMosRu and back. Another stop id, direction or day setting makes a different
 * favorite.
 */
package com.gallavo.mostrans.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.gallavo.mostrans.activity.transportmosru.FavoriteTransportMosRu;
import com.gallavo.mostrans.beans.eeee.Stop;

import org.junit.Test;

import java.util.Date;

public class FavoriteTest {

    private static Favorite favorite() {
        Favorite f = new Favorite();
        f.setRouteId("1034");
        f.setNumber("34");
        f.setVehicleType(3);
        f.setDirectionId(0);
        f.setDirectionName("Вокзал - Депо");
        Stop stop = new Stop();
        stop.setId("7002");
        stop.setName("Рынок");
        stop.setOrdinal(3);
        f.setStop(stop);
        f.setDate(new Date(1717189200000L));
        return f;
    }

    @Test
    public void renameReorderAndOlderFormKeepTheKeyAndEquality() {
        Favorite stored = favorite();
        String key = stored.getKey();
        stored.setCustomName("Дом");
        stored.setBookKey("tmr-1");
        stored.getStop().setOrdinal(7);
        assertEquals(key, stored.getKey());
        // The key is "tmr-" plus the hash of toString, so toString must leave out the custom name,
        // book key and stop ordinal, or renaming would change the key.
        assertEquals("tmr-" + stored.toString().hashCode(), key);
        Favorite fresh = favorite();
        assertEquals(fresh, stored);
        // Equality is checked both ways across the two classes, so each side's equals must accept
        // the other type.
        assertEquals(fresh, new FavoriteTransportMosRu(stored));
        assertEquals(new FavoriteTransportMosRu(stored), fresh);
        assertEquals(key, new Favorite(new FavoriteTransportMosRu(stored)).getKey());
    }

    @Test
    public void anotherStopDirectionOrDayIsAnotherFavorite() {
        Favorite other = favorite();
        other.getStop().setId("7003");
        assertNotEquals(favorite(), other);
        other = favorite();
        other.setDirectionId(1);
        assertNotEquals(favorite().getKey(), other.getKey());
        other = favorite();
        // A favorite with no date and the weekend flag set differs from the dated one with the
        // same stop and direction.
        other.setDate(null);
        other.setWeekend(true);
        assertNotEquals(favorite(), other);
    }
}
