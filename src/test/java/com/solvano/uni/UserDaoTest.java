/*
 * Checks that UserDao keeps one current user: saving a user logs in, clearing or saving null logs
 * out, and a user with no name counts as no user.
 */
package com.solvano.uni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solvano.uni.modules.common.User;
import com.solvano.uni.modules.common.UserDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 13: the current user in preferences. */
@RunWith(RobolectricTestRunner.class)
public class UserDaoTest {
    private final UserDao dao = new UserDao(RuntimeEnvironment.getApplication());

    @Test
    public void savesFindsAndClearsTheCurrentUser() {
        assertFalse(dao.isLogin());
        dao.save(new User("u1", "Alice"));
        assertTrue(dao.isLogin());
        // A second instance reads the user back, so the user must be stored in preferences and not
        // only in the first object.
        assertEquals("u1", new UserDao(RuntimeEnvironment.getApplication()).findCurrent().getId());
        assertEquals("Alice", dao.findCurrent().getName());
        dao.clear();
        assertNull(dao.findCurrent());
    }

    @Test
    public void aUserWithoutNameOrSavedAsNullIsNoUser() {
        dao.save(new User("u1", "Alice"));
        // This overwrites Alice, and a save without a name is expected to read back as no user at
        // all.
        dao.save(new User("u2", null));
        assertNull(dao.findCurrent());
        dao.save(new User("u3", "Carol"));
        dao.save(null);
        assertFalse(dao.isLogin());
    }
}
