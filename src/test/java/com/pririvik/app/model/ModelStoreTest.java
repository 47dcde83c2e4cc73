package com.pririvik.app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.pririvik.app.model.enums.Gender;
import com.pririvik.app.model.online.UserProfile;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The app's models stored through the ActiveAndroid replacement in SQLite.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelStoreTest {

    private static UserProfile profile(long serverId, String name, DateTime createdAt) {
        UserProfile profile = new UserProfile();
        profile.id = serverId;
        profile.name = name;
        profile.createdAt = createdAt;
        profile.save();
        return profile;
    }

    private static UserProfile byServerId(long serverId) {
        return new Select().from(UserProfile.class).where("id = ?", serverId).executeSingle();
    }

    @Test
    public void datesAndEnumsAreReadBackFromTheRow() {
        DateTime created = new DateTime(2016, 3, 4, 5, 6, 7);
        UserProfile profile = profile(1, "Ann", created);
        profile.birthDate = new LocalDate(1990, 2, 28);
        profile.gender = Gender.FEMALE;
        profile.save();
        profile.name = "not saved";

        UserProfile loaded = UserProfile.load(UserProfile.class, profile.getId());
        assertEquals("Ann", loaded.name);
        assertEquals(new LocalDate(1990, 2, 28), loaded.birthDate);
        assertEquals(Gender.FEMALE, loaded.gender);
        assertEquals(created.getMillis(), loaded.createdAt.getMillis());
    }

    @Test
    public void queriesCompareDatesAndOrderAndLimit() {
        DateTime now = DateTime.now();
        profile(1, "Old", now.minusDays(3));
        profile(2, "Mid", now.minusDays(2));
        profile(3, "New", now.minusDays(1));

        From recent = new Select().from(UserProfile.class).where("created_at > ?", now.minusDays(4))
                .and("name != ?", "Mid").orderBy("created_at DESC").limit(1);
        assertEquals("New", recent.<UserProfile>executeSingle().name);
        assertEquals(2, new Select().from(UserProfile.class).where("created_at < ?", now.minusDays(1).minusHours(1)).count());
        // BaseMostModel.column rewrites the select of the generated SQL and keeps its arguments.
        assertEquals(Arrays.asList(byServerId(2).getId()),
                BaseMostModel.ids(new Select().from(UserProfile.class).where("name = ?", "Mid")));
    }

    @Test
    public void aUniqueConflictReplacesTheRowAndUpdateAndDeleteChangeIt() {
        long firstLocalId = profile(7, "First", DateTime.now()).getId();
        UserProfile second = profile(7, "Second", DateTime.now());
        assertNotEquals(firstLocalId, (long) second.getId());
        assertEquals(1, new Select().from(UserProfile.class).where("id = ?", 7).count());

        new Update(UserProfile.class).set("name = ?", "Renamed").where("id = ?", 7).execute();
        assertEquals("Renamed", byServerId(7).name);

        new Delete().from(UserProfile.class).where("id = ?", 7).execute();
        assertNull(byServerId(7));
    }
}
