/*
 * Popup showing a user's name, tag, online state, game and loader versions and mod count, with a
 * coloured compatibility dot, a button to view mods and a friend action button. render() measures
 * text and records the row height, info-block top and mods-button width, and onInput rebuilds the
 * button positions from those values, so hit tests follow the last frame. Clicks are turned into
 * listener calls by button and, for the friend button, by friendship status.
 */
package com.telnemex.core.ui.widget;

import com.telnemex.core.bridge.InputEvent;
import com.telnemex.core.bridge.UiCanvas;
import com.telnemex.protocol.ProtocolConstants;
import com.telnemex.protocol.enums.FriendStatus;

/** Profile popup window with user info and action buttons. */
public class ProfileWindow extends Widget {
    private long userId;
    private String name;
    private int discriminator;
    private String compatCode;
    private boolean online;
    private String mcVersion;
    private String loaderType;
    private String loaderVersion;
    private int modCount;
    private FriendStatus friendStatus;

    private ProfileActionListener listener;

    /**
     * cachedLineH, cachedModBtnW and cachedInfoY are written by render and read by onInput; until
     * the first render their defaults place the buttons.
     */
    private int cachedLineH = 10;
    private int cachedModBtnW = 60;
    private int cachedInfoY = 0;

    public ProfileWindow() { width = 200; height = 240; }

    @Override
    public void render(UiCanvas canvas) {
        if (!visible) return;

        cachedLineH = canvas.measureTextHeight() + 2;

        // Window frame
        canvas.drawRoundedRect(x, y, width, height, 3, 0xFF3C3C3C);

        // Close button
        canvas.drawRect(x, y, 12, 12, 0xFFEF5350);
        canvas.drawText("X", x + 3, y + 2, 0xFFFFFFFF);

        // Compatibility status dot
        int compatColor = compatCodeToColor(compatCode);
        // Dot and name row start 24px below the top, clear of the 12px close box.
        int dotX = x + 8;
        int dotY = y + 12 + 8 + 4;
        canvas.drawRoundedRect(dotX, dotY, 6, 6, 3, compatColor);

        // Name + discriminator
        String displayName = ProtocolConstants.truncateName(name);
        int nameX = dotX + 6 + 4;
        canvas.drawText(displayName, nameX, dotY, 0xFFFFFFFF);
        String disc = ProtocolConstants.formatDiscriminatorSuffix(discriminator);
        int discX = nameX + canvas.measureTextWidth(displayName) + 2;
        canvas.drawText(disc, discX, dotY, 0xFF888888);

        // Second header line shows online state, green when online and grey otherwise.
        String statusText = online ? "В сети" : "Не в сети";
        canvas.drawText(statusText, nameX, dotY + cachedLineH,
                online ? 0xFF66BB6A : 0xFF888888);

        // Info lines (compact)
        cachedInfoY = dotY + cachedLineH * 2 + 8;
        // Info block starts two rows and 8px below the header; onInput counts from this value.
        int infoY = cachedInfoY;
        canvas.drawText("Minecraft: " + (mcVersion != null ? mcVersion : "?"), x + 8, infoY, 0xFFAAAAAA);
        infoY += cachedLineH;
        canvas.drawText("Загрузчик: " + (loaderType != null ? loaderType : "?")
                + " " + (loaderVersion != null ? loaderVersion : ""), x + 8, infoY, 0xFFAAAAAA);
        infoY += cachedLineH;
        canvas.drawText("Моды: " + modCount, x + 8, infoY, 0xFFAAAAAA);
        infoY += cachedLineH + 4;

        // "Все моды" button — centered
        String modBtnLabel = "Все моды";
        // Button width is the label width plus 10px each side, centred in the window.
        cachedModBtnW = 20 + canvas.measureTextWidth(modBtnLabel);
        int modBtnX = x + (width - cachedModBtnW) / 2;
        canvas.drawRoundedRect(modBtnX, infoY, cachedModBtnW, 20, 3, 0xFF26C6DA);
        canvas.drawText(modBtnLabel, modBtnX + (cachedModBtnW - canvas.measureTextWidth(modBtnLabel)) / 2,
                infoY + (20 - canvas.measureTextHeight()) / 2, 0xFFFFFFFF);
        infoY += 26;

        // Friend action button — full width with padding
        renderFriendButton(canvas, x + 8, infoY, width - 16);
    }

    private void renderFriendButton(UiCanvas canvas, int btnX, int btnY, int btnW) {
        // A null status is treated as NONE and gets the add button.
        FriendStatus fs = friendStatus != null ? friendStatus : FriendStatus.NONE;
        String label;
        int color;

        if (fs == FriendStatus.ACCEPTED) {
            label = "Удалить"; color = 0xFFEF5350;
        } else if (fs == FriendStatus.PENDING) {
            label = "Ожидание"; color = 0xFF555555;
        } else if (fs == FriendStatus.BLOCKED) {
            label = "Заблокирован"; color = 0xFFEF5350;
        } else if (fs == FriendStatus.BLOCKED_BY_OTHER) {
            // When the other user has blocked this one, no button is drawn; clicks on that area
            // are still consumed.
            return;
        } else {
            label = "Добавить"; color = 0xFF66BB6A;
        }

        canvas.drawRoundedRect(btnX, btnY, btnW, 20, 3, color);
        int textW = canvas.measureTextWidth(label);
        canvas.drawText(label, btnX + (btnW - textW) / 2, btnY + (20 - canvas.measureTextHeight()) / 2, 0xFFFFFFFF);
    }

    @Override
    protected boolean onInput(InputEvent event) {
        if (!visible) return false;
        if (event.getType() != InputEvent.Type.MOUSE_CLICK) return false;

        int mx = event.getX(), my = event.getY();
        // Clicks outside the window are left for other widgets; all clicks inside are consumed
        // below.
        if (!containsPoint(mx, my)) return false;

        // Close button
        if (mx >= x && mx < x + 12 && my >= y && my < y + 12) {
            if (listener != null) listener.onClose();
            return true;
        }

        int modBtnX = x + (width - cachedModBtnW) / 2;
        // Same position render uses: three info rows plus the 4px gap after the block top.
        int modBtnY = cachedInfoY + cachedLineH * 3 + 4;
        if (mx >= modBtnX && mx <= modBtnX + cachedModBtnW
                && my >= modBtnY && my <= modBtnY + 20) {
            if (listener != null) listener.onViewMods(userId);
            return true;
        }

        // Friend button sits 6px below the 20px mods button, matching the 26px step in render.
        int friendBtnY = modBtnY + 20 + 6;
        int btnX = x + 8;
        int btnW = width - 16;
        if (mx >= btnX && mx <= btnX + btnW
                && my >= friendBtnY && my <= friendBtnY + 20) {
            if (listener != null) {
                FriendStatus fs = friendStatus != null ? friendStatus : FriendStatus.NONE;
                // Only NONE, ACCEPTED and BLOCKED produce a listener call; PENDING and
                // BLOCKED_BY_OTHER clicks do nothing.
                if (fs == FriendStatus.NONE) listener.onAddFriend(userId);
                else if (fs == FriendStatus.ACCEPTED) listener.onRemoveFriend(userId);
                else if (fs == FriendStatus.BLOCKED) listener.onUnblock(userId);
            }
            return true;
        }

        return true;
    }

    private int compatCodeToColor(String code) {
        // Unknown codes and null both get the same red as the fallback.
        if (code == null) return 0xFFEF5350;
        if ("GREEN".equals(code)) return 0xFF66BB6A;
        if ("TEAL_VERSIONS_DIFFER".equals(code)) return 0xFF009688;
        if ("CYAN_MODS_DIFFER".equals(code)) return 0xFF26C6DA;
        if ("YELLOW".equals(code)) return 0xFFFFD54F;
        return 0xFFEF5350;
    }

    public void setProfile(long userId, String name, int discriminator,
                           String compatCode, boolean online,
                           String mcVersion, String loaderType, String loaderVersion,
                           int modCount, FriendStatus status) {
        // Stores values only; they appear on the next render, and the button hit areas follow once
        // that render updates the cached sizes.
        this.userId = userId;
        this.name = name;
        this.discriminator = discriminator;
        this.compatCode = compatCode;
        this.online = online;
        this.mcVersion = mcVersion;
        this.loaderType = loaderType;
        this.loaderVersion = loaderVersion;
        this.modCount = modCount;
        this.friendStatus = status;
    }

    public void setListener(ProfileActionListener listener) { this.listener = listener; }
    public long getUserId() { return userId; }

    public interface ProfileActionListener {
        void onAddFriend(long userId);
        void onRemoveFriend(long userId);
        void onBlock(long userId);
        void onUnblock(long userId);
        void onViewMods(long userId);
        void onClose();
    }
}
