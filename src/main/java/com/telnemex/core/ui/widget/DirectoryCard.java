/*
 * Draws one directory entry as a row: a compat-coloured dot, the name with its discriminator, an
 * online marker, a loader/MC sub-row with a licence tag, and a right-aligned friend button. render
 * stores the button rectangle and its enabled flag in fields that onInput reads, so clicks are
 * tested against the last drawn frame. friendState and both callbacks are set from outside, and
 * setItem clears them.
 */
package com.telnemex.core.ui.widget;

import com.telnemex.core.bridge.InputEvent;
import com.telnemex.core.bridge.UiCanvas;
import com.telnemex.protocol.ProtocolConstants;
import com.telnemex.protocol.dto.DirectoryItem;
import com.telnemex.protocol.enums.CompatCode;

public class DirectoryCard extends Widget {

    private DirectoryItem item;
    private final long myUserId;
    private Runnable onAddFriend;
    private Runnable onProfileClick;
    /**
     * Button rectangle from the latest render; a btnX of -1 marks that no button was drawn.
     */
    private int btnX, btnY, btnW, btnH;

    /** Состояние «Добавить»-кнопки — выставляется извне перед рендером. */
    public enum FriendState { NONE, OUTGOING, FRIEND, BLOCKED }

    /**
     * Rewritten by every render from friendState and the item.
     */
    private boolean btnEnabled = true;
    private FriendState friendState = FriendState.NONE;

    public DirectoryCard(DirectoryItem item, long myUserId) {
        this.item = item;
        this.myUserId = myUserId;
        this.height = 28;
    }

    public void setItem(DirectoryItem item) {
        this.item = item;
        // Сбрасываем коллбэки — старые указывали на прежний элемент.
        this.onAddFriend = null;
        this.onProfileClick = null;
        // The caller must call setFriendState again after swapping the item, or the new row shows
        // the default button.
        this.friendState = FriendState.NONE;
    }

    /** Устанавливается извне перед render() — текущее состояние отношений с item.userId. */
    public void setFriendState(FriendState s) { this.friendState = s != null ? s : FriendState.NONE; }

    public void render(UiCanvas canvas) {
        if (!visible) return;

        int pad = 4;
        int radius = 3;

        // hovered is never set in this class; its value comes from elsewhere.
        int bg = hovered ? 0xFF464646 : 0xFF3C3C3C;
        canvas.drawRoundedRect(x, y, width, height, radius, bg);
        canvas.drawFrame(x, y, width, height, 0xFF555555, 1);

        int textH = canvas.measureTextHeight();
        int dotSize = 6;

        int compatColor = getCompatColor(item.getCompatCode());
        int dotX = x + pad + 4;
        int dotY = y + (height - dotSize) / 2;
        // The icon cell is 1 px larger than the dot on each side, so it stays centred on the same
        // point.
        canvas.drawIcon("compat_dot", dotX - 1, dotY - 1, dotSize + 2, compatColor);

        int nameX = dotX + dotSize + 6;
        int nameY = y + pad;
        canvas.drawText(item.getName(), nameX, nameY, 0xFFFFFFFF);
        int nameWidth = canvas.measureTextWidth(item.getName());

        // Discriminator сразу после имени — серым, читаемым.
        String disc = ProtocolConstants.formatDiscriminatorSuffix(item.getDiscriminator());
        if (!disc.isEmpty()) {
            canvas.drawText(disc, nameX + nameWidth + 2, nameY, 0xFF888888);
        }

        if (item.isOnline()) {
            int discW = canvas.measureTextWidth(disc);
            // Зелёная точка с абс. позиционированием (drawIcon) + текст «В сети» через canvas.drawText.
            int iconCellSize = 8;
            int dotInnerBorder = 2;
            int dotVisibleSize = iconCellSize - dotInnerBorder * 2;
            int gapAfterDisc = 8;
            // Places the cell so that its visible part starts 8 px after the discriminator; the
            // label then starts 2 + 4 + 4 = 10 px right of cellX.
            int cellX = nameX + nameWidth + discW + gapAfterDisc - dotInnerBorder;
            int cellY = nameY + (textH - iconCellSize) / 2;
            canvas.drawIcon("online_dot", cellX, cellY, iconCellSize, 0xFF66BB6A);
            String onlineLabel = "В сети";
            int labelGap = 4;
            int labelX = cellX + dotInnerBorder + dotVisibleSize + labelGap;
            canvas.drawText(onlineLabel, labelX, nameY, 0xFF66BB6A);
        }

        // Sub-row: "Loader MC" + лицензия рядом
        boolean hasLoader = item.getLoaderType() != null && !item.getLoaderType().isEmpty();
        boolean hasMc = item.getMcVersion() != null && !item.getMcVersion().isEmpty();
        String sub;
        int subColor = 0xFFAAAAAA;
        // When both values are missing, the placeholder is highlighted; when only one is missing,
        // "?" stands in for it.
        if (!hasLoader && !hasMc) {
            sub = "не загружен";
            subColor = 0xFFFFD54F;
        } else {
            sub = (hasLoader ? item.getLoaderType() : "?") + " " + (hasMc ? item.getMcVersion() : "?");
        }
        canvas.drawText(sub, nameX, nameY + textH + 1, subColor);

        int subW = canvas.measureTextWidth(sub);
        String license = licenseLabel(item.getLicenseType());
        if (!license.isEmpty()) {
            int lx = nameX + subW + 8;
            int lw = canvas.measureTextWidth(license) + 6;
            int lh = textH + 2;
            // Starts one pixel above the sub-row text, so the tag, which is textH + 2 tall, leaves
            // a pixel of fill above and below the text.
            int ly = nameY + textH + 1 - 1;
            // Type 1 gets one colour, and the only other labelled type, 2, gets the other.
            int licenseColor = item.getLicenseType() == 1 ? 0xFF66BB6A : 0xFFFFD54F;
            canvas.drawRoundedRect(lx, ly, lw, lh, 3, licenseColor);
            canvas.drawText(license, lx + 3, ly + (lh - textH) / 2, 0xFF0A2A2E);
        }

        // No button appears on the user's own card or for an existing friend; the else branch then
        // sets btnX to -1 so onInput skips the button test.
        if (item.getUserId() != myUserId && friendState != FriendState.FRIEND) {
            String addLabel;
            int btnColor;
            int btnTextColor;
            switch (friendState) {
                case OUTGOING:
                    addLabel = "Запрос отправлен";
                    btnColor = 0xFF555555;
                    btnTextColor = 0xFFAAAAAA;
                    btnEnabled = false;
                    break;
                case BLOCKED:
                    addLabel = "Заблокирован";
                    btnColor = 0xFFEF5350;
                    btnTextColor = 0xFFFFFFFF;
                    btnEnabled = false;
                    break;
                case NONE:
                default:
                    addLabel = "Добавить";
                    btnColor = 0xFF66BB6A;
                    btnTextColor = 0xFFFFFFFF;
                    btnEnabled = true;
                    break;
            }
            int addLabelW = canvas.measureTextWidth(addLabel);
            // The button is the label width plus 20 and sits pad pixels from the right edge,
            // centred vertically.
            btnW = addLabelW + 20;
            btnH = 16;
            btnX = x + width - btnW - pad;
            btnY = y + (height - btnH) / 2;
            // ButtonStyle даёт hover/press-эффекты. Для неактивной кнопки
            // (enabled=false) рисуем просто фон — отклик на наведение
            // бессмыслен.
            if (btnEnabled) {
                // Passing 0 as pressedUntilMs means the press shading never shows; only the hover
                // lightening and its frame apply.
                ButtonStyle.drawBackground(canvas, btnX, btnY, btnW, btnH, btnColor, 0L);
            } else {
                canvas.drawRoundedRect(btnX, btnY, btnW, btnH, radius, btnColor);
            }
            canvas.drawText(addLabel, btnX + (btnW - addLabelW) / 2, btnY + (btnH - textH) / 2, btnTextColor);
        } else {
            btnX = -1;
            btnEnabled = false;
        }
    }

    /**
     * Only types 1 and 2 get a tag; any other value returns "", and render then skips the tag.
     */
    private static String licenseLabel(int lt) {
        if (lt == 1) return "Лицензия";
        if (lt == 2) return "Пиратка";
        return "";
    }

    private int getCompatColor(String compatCode) {
        CompatCode code = CompatCode.fromString(compatCode);
        switch (code) {
            case GREEN: return 0xFF66BB6A;
            case TEAL_VERSIONS_DIFFER: return 0xFF009688;
            case CYAN_MODS_DIFFER: return 0xFF26C6DA;
            case YELLOW: return 0xFFFFD54F;
            case LOADER_VERSION_DIFFERS: return 0xFFFFA726;
            // Any code without its own case above gets this colour.
            default: return 0xFFEF5350;
        }
    }

    protected boolean onInput(InputEvent event) {
        if (!visible) return false;

        if (event.getType() != InputEvent.Type.MOUSE_CLICK) return false;

        int mx = event.getX();
        int my = event.getY();

        // Edges are inclusive, and the button is tested before the card, so a click on the button
        // never opens the profile.
        if (btnX >= 0 && mx >= btnX && mx <= btnX + btnW
            && my >= btnY && my <= btnY + btnH) {
            // Неактивные кнопки «Заблокирован» и «Запрос отправлен»
            // не должны дёргать onAddFriend, но клик поглощают.
            if (btnEnabled && onAddFriend != null) onAddFriend.run();
            return true;
        }

        // A click anywhere else inside the card opens the profile when that callback is set;
        // otherwise the event is not consumed.
        if (containsPoint(mx, my) && onProfileClick != null) {
            onProfileClick.run();
            return true;
        }

        return false;
    }

    public void setOnAddFriend(Runnable callback) { this.onAddFriend = callback; }
    public void setOnProfileClick(Runnable callback) { this.onProfileClick = callback; }
    public DirectoryItem getItem() { return item; }
}
