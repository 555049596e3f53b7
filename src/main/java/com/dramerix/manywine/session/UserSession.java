/*
 * Keeps the logged-in user as a process-wide singleton, backed by a Gson JSON string in
 * SharedPreferences. saveUser and clearUser first write the preference, then swap the in-memory
 * user and copy its id and phone into the public fields. After that they post one notification to
 * all registered listeners on the main thread. A user whose id is 0 or less counts as logged out.
 */
package com.dramerix.manywine.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.dramerix.manywine.ManyWineApp;
import com.dramerix.manywine.model.User;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class UserSession {
    private static final String PREF_NAME = "UserSession";
    private static final String KEY_USER = "user";

    private static UserSession instance;
    /**
     * Both listener kinds share one list, and dispatch is by instanceof. An object that implements
     * both interfaces gets both callbacks, and one added twice is called twice.
     */
    private static final List<Object> listeners = new ArrayList<>();

    public int id;
    public String phone;
    private User user;
    private ManyWineApp app;

    public interface LoginListener {
        void onLoginChanged();
    }

    public interface OnAccountChangedListener {
        void onAccountChanged();
    }

    /**
     * If no user is stored, or parsing yields null, an empty User is used, so user is never null
     * after construction.
     */
    private UserSession() {
        app = ManyWineApp.getInstance();
        String json = prefs().getString(KEY_USER, null);
        if (json != null) {
            user = new Gson().fromJson(json, User.class);
        }
        if (user == null) {
            user = new User();
        }
        id = user.id;
        phone = user.phone;
    }

    public static synchronized UserSession getInstance() {
        // The session is rebuilt whenever the application instance differs from the one it
        // captured, so a new application object reloads the user from preferences.
        if (instance == null || instance.app != ManyWineApp.getInstance()) {
            instance = new UserSession();
        }
        return instance;
    }

    private static SharedPreferences prefs() {
        return ManyWineApp.getInstance().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isLoggedIn() {
        // Logged in means the user id is greater than zero; clearUser sets a fresh User, which
        // makes this false, provided User's default id is not positive.
        return getInstance().user.id > 0;
    }

    public static User getUser() {
        return getInstance().user;
    }

    public static void saveUser(User user) {
        prefs().edit().putString(KEY_USER, new Gson().toJson(user)).commit();
        setUser(user);
    }

    public static void clearUser() {
        prefs().edit().remove(KEY_USER).commit();
        setUser(new User());
    }

    private static void setUser(User user) {
        UserSession session = getInstance();
        synchronized (UserSession.class) {
            session.user = user;
            session.id = user.id;
            session.phone = user.phone;
        }
        notifyListeners();
    }

    public static void addListener(LoginListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public static void addListener(OnAccountChangedListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public static void removeListener(LoginListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public static void removeListener(OnAccountChangedListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    private static void notifyListeners() {
        // Posting to the main looper runs the listeners on the UI thread after the current
        // message, even when saveUser or clearUser is called from a worker thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<Object> copy;
                synchronized (listeners) {
                    // The list is copied under the lock, so listeners can add or remove themselves
                    // during dispatch without changing the list being iterated.
                    copy = new ArrayList<>(listeners);
                }
                for (Object listener : copy) {
                    if (listener instanceof LoginListener) {
                        ((LoginListener) listener).onLoginChanged();
                    }
                    if (listener instanceof OnAccountChangedListener) {
                        ((OnAccountChangedListener) listener).onAccountChanged();
                    }
                }
            }
        });
    }
}
