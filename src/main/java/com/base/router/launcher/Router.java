/*
 * Maps path strings to activity classes and starts the class registered for a path. A caller first
 * calls init to give it a context, registers routes, then calls build(path).navigation(). The one
 * shared instance holds both the route table and the context, so registration and navigation must
 * go through getInstance.
 */
package com.base.router.launcher;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Starts the screen registered for a path.
 */
public class Router {
    private static final Router instance = new Router();
    /**
     * Registering a path again replaces its earlier class.
     */
    private final Map<String, Class<?>> routes = new HashMap<>();
    /**
     * Set by init; navigation needs it, so init must run before any navigation.
     */
    private Context context;

    public static Router getInstance() {
        return instance;
    }

    public void init(Context context) {
        // Keeps only the application context. That is why navigation adds FLAG_ACTIVITY_NEW_TASK:
        // starting an activity from a non-activity context requires it.
        this.context = context.getApplicationContext();
    }

    public void register(String path, Class<?> activityClass) {
        routes.put(path, activityClass);
    }

    public Postcard build(String path) {
        return new Postcard(path);
    }

    /**
     * A non-static inner class, so it reads the routes and context of the Router that built it at
     * the time navigation runs, not when it was built.
     */
    public class Postcard {
        private final String path;

        Postcard(String path) {
            this.path = path;
        }

        public void navigation() {
            Class<?> activityClass = routes.get(path);
            // An unregistered path fails loudly instead of starting nothing.
            if (activityClass == null) {
                throw new IllegalArgumentException("no route for " + path);
            }
            context.startActivity(new Intent(context, activityClass).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
