/*
 * Keeps the current route string and tells registered listeners when it changes. It also maps the
 * five tab routes to tab indexes 0–4 and back. Listeners are called in the order they were added,
 * on the thread that calls navigate.
 */
package com.telnemex.core.ui.routing;

import java.util.ArrayList;
import java.util.List;

/**
 * Простой клиентский роутер — хранит текущий route и уведомляет слушателей
 * при его смене.
 */
public class Router {

    /**
     * The router starts on the directory route. This route is tab 0, so getTabIndex returns 0
     * before any navigation.
     */
    private String currentRoute = Router.DIRECTORY;
    private final List<RouteChangeListener> listeners = new ArrayList<>();

    public static final String DIRECTORY = "directory";
    public static final String FRIENDS = "friends";
    public static final String MESSAGES = "messages";
    public static final String NEWS = "news";
    public static final String SETTINGS = "settings";
    public static final String CONVERSATION = "conversation";
    public static final String PROFILE = "profile";
    public static final String MOD_LIST = "mod_list";

    /** Переход на указанный route; слушатели уведомляются, только если route изменился. */
    public void navigate(String route) {
        // The current route is never null, so a null argument is not equal to it and becomes the
        // current route. Every later call then throws in equals.
        if (!currentRoute.equals(route)) {
            currentRoute = route;
            // The list is looped over directly, so a listener that adds or removes listeners
            // during this callback changes the list while it is being iterated.
            for (RouteChangeListener listener : listeners) {
                listener.onRouteChanged(route);
            }
        }
    }

    public String getCurrentRoute() {
        return currentRoute;
    }

    public void addListener(RouteChangeListener listener) {
        listeners.add(listener);
    }

    public void removeListener(RouteChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Возвращает индекс таба для текущего route'а; для маршрутов, не
     * являющихся табами, — 0.
     */
    public int getTabIndex() {
        if (DIRECTORY.equals(currentRoute)) return 0;
        if (FRIENDS.equals(currentRoute)) return 1;
        if (MESSAGES.equals(currentRoute)) return 2;
        if (NEWS.equals(currentRoute)) return 3;
        if (SETTINGS.equals(currentRoute)) return 4;
        // Routes outside the five tabs, such as conversation, profile or mod_list, fall back to
        // tab 0 and so highlight the directory tab.
        return 0;
    }

    /** Возвращает route по индексу таба. */
    public String routeForTab(int index) {
        switch (index) {
            case 0: return DIRECTORY;
            case 1: return FRIENDS;
            case 2: return MESSAGES;
            case 3: return NEWS;
            case 4: return SETTINGS;
            // Any index outside 0–4, negative ones included, maps to the directory route, which
            // matches the fallback in getTabIndex.
            default: return DIRECTORY;
        }
    }

    public interface RouteChangeListener {
        void onRouteChanged(String route);
    }
}
