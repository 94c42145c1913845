/*
 * Binds chat message cells (text, image, video, location, contact, document and voice) into their
 * view holders, and fills the quoted-reply strip of a text cell. Each bubble is tinted with the
 * user's chosen incoming or outgoing color, and light or dark text and icons are picked from that
 * color's luma. The constructor reads the font size and both bubble colors from shared preferences
 * once and precomputes their luma. Each set* method calls setBlurbColor first, because that call
 * stores the current bubble's brightness in a shared field that the rest of the method reads. Text
 * cells also highlight a search term, make links clickable and load a link preview, and a tag on
 * the message view records whether the preview lookup failed so it is not retried on every bind.
 */
package com.obtenex.chat;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.MovementMethod;
import android.text.style.BackgroundColorSpan;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pelravex.core.ChatExtra;
import com.obtenex.App;
import com.obtenex.R;
import com.obtenex.media.MediaHelper;
import com.obtenex.media.linkparser.LinkParseController;
import com.obtenex.media.linkparser.LinkPreviewCallback;
import com.obtenex.media.linkparser.SourceContent;
import com.obtenex.media.linkparser.TextCrawler;
import com.obtenex.ui.ThemeUtils;
import com.obtenex.utilities.AppFolders;
import com.obtenex.utilities.SingleClickLinkMovementMethod;
import com.obtenex.utilities.UILog;
import com.obtenex.utilities.Utilities;

import io.renmefen.emoji.EmojiTextView;

import java.util.List;

/**
 * Each instance serves one chat: chatId, the colors and the font size are fixed at construction,
 * and a later preference change needs a new instance.
 */
class ChatCellAdapter {
    private final String TAG = "ChatCellAdapter";
    /**
     * Cut-off on the 0–255 luma scale. A bubble below it gets white text and the _inv icon
     * variants; a bubble at or above it gets the theme's dark text and the normal icons.
     */
    private final double LUM_THRESHOLD = 145d;
    /**
     * The constructor replaces this with the stored font_size preference, which also falls back to
     * 18. It is used as the text size in sp and, through Utilities.dp, as the emoji size.
     */
    private int fontSize = 18;

    private Context context;
    private ChatStateController chatStateController;

    private int textDarkColor;
    private int textSecondaryColor;
    private int textHighlightColor;
    private int blurbInColor;
    private int blurbOutColor;

    private double blurbInLum;
    private double blurbOutLum;
    /**
     * Luma of the bubble bound most recently. setBlurbColor writes it, and the calling set* method
     * reads it straight afterwards, so it only holds for the bind in progress.
     */
    private double blurbBrightness;

    /**
     * Sent to MediaHelper together with the message ID when a fetched link-preview image is
     * stored.
     */
    private int chatId;

    private ChatCellReplyClickListener chatCellReplyClickListener;

    ChatCellAdapter(Context context, ChatStateController chatStateController, int chatId, ChatCellReplyClickListener replyListener) {
        this.context = context;
        this.chatStateController = chatStateController;
        this.chatId = chatId;
        this.chatCellReplyClickListener = replyListener;
        // Reads the same preferences file for font size and both bubble colors. Incoming bubbles
        // fall back to the secondary text color and outgoing ones to the primary color.
        SharedPreferences prefs = App.getInstance().getSharedPreferences("ssprefs", Context.MODE_PRIVATE);
        fontSize = prefs.getInt("font_size", 18);
        textDarkColor = ThemeUtils.getColorAttr(context, android.R.attr.textColorPrimary);
        textSecondaryColor = ContextCompat.getColor(context, R.color.secondary_text);
        textHighlightColor = ContextCompat.getColor(context, R.color.accent);

        blurbInColor = prefs.getInt("blurb_in_color", ContextCompat.getColor(context, R.color.secondary_text));
        blurbOutColor = prefs.getInt("blurb_out_color", ContextCompat.getColor(context, R.color.primary));

        // perceived luminance of the bubble colors
        blurbInLum = Color.red(blurbInColor) * 0.299 + Color.green(blurbInColor) * 0.587 + Color.blue(blurbInColor) * 0.114;
        // Both colors use the same weights. Pure white gives 255, which is above the threshold, so
        // text stays dark. Pure red (255,0,0) gives about 76.2, so the bubble gets white text and
        // the _inv icons.
        blurbOutLum = Color.red(blurbOutColor) * 0.299 + Color.green(blurbOutColor) * 0.587 + Color.blue(blurbOutColor) * 0.114;
    }

    /**
     * Returns true when the search term was found and spans were applied. highlight must not be
     * null, and it is matched against the lowercased message, so it has to be given in lowercase
     * to hit. An empty string turns highlighting off.
     */
    boolean setText(ChatViewHolder.TextCellViewHolder holder, ChatCell.TextCell cell, String highlight, boolean hasReply) {
        boolean hasHighLight = false;
        holder.timeView.setText(cell.time);
        // Hidden on every bind so a recycled holder drops an earlier quote; setReply, when called
        // after this method, shows the strip again.
        holder.replyContainer.setVisibility(View.GONE);
        setBlurbColor(cell.isOwn, holder.contentHolder.getBackground(), holder.messageView);
        // Resets the bubble to wrap its content and hides the preview image. setLinkPreview widens
        // the bubble again only if a preview is found for this message.
        resizeTextBlurb(false, holder.contentHolder, holder.linkPreview);
        int gatheredLinks = 0;
        // The empty check matters: highlight() never advances past an empty search term.
        if (!highlight.equals("") && cell.message.toLowerCase().contains(highlight)) {
            hasHighLight = true;
            gatheredLinks = holder.messageView.gatherLinksForText(highlight(cell.message, highlight));
        } else {
            gatheredLinks = holder.messageView.gatherLinksForText(cell.message);
        }
        Object tag = cell.message.equals(holder.messageView.getTag(R.id.TAG_CHAT_ITEM_MESSAGE))
                ? holder.messageView.getTag(R.id.TAG_CHAT_ITEM_LINK_STATUS) : null;
        // A view with no tag, or last bound to another message, counts as Unchecked. A view
        // already marked Invalid for this message skips the preview lookup below, so the crawl
        // is not repeated on every bind.
        LinkStatus linkStatus = tag != null ? (LinkStatus) tag : LinkStatus.Unchecked;

        // A non-zero count from gatherLinksForText means the text has links. The preview is
        // attempted for Unchecked and Valid, and skipped only after a lookup for this same message
        // came back Invalid.
        if (gatheredLinks != 0 && linkStatus != LinkStatus.Invalid) {
            MovementMethod linkMethod = holder.messageView.getMovementMethod();
            // The single-click movement method is installed once per view, and only when the view
            // allows clickable links, so a view already using it is left as is.
            if (!(linkMethod != null && (linkMethod instanceof SingleClickLinkMovementMethod)) && holder.messageView.getLinksClickable()) {
                holder.messageView.setMovementMethod(SingleClickLinkMovementMethod.getInstance());
            }
            // The whole displayed text, not one extracted link, is passed on as the URL to crawl.
            setLinkPreview(holder.messageView.getText().toString(), holder, cell.messageID, cell.chatExtra);
        }

        holder.messageView.setOnTextLinkClickListener(new EmojiTextView.TextLinkClickListener() {
            @Override
            public void onTextLinkClick(View textView, String clickedString) {
                String url = clickedString;
                if (Uri.parse(clickedString).getScheme() == null) {
                    url = "http://" + clickedString;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(intent);
            }
        });
        // Under 30 characters with no links and no reply: both containers are horizontal and the
        // text takes the spare width (weight 1), with a bottom margin of the vertical bubble
        // padding.
        if (cell.message.length() < 30 && gatheredLinks == 0 && !hasReply) {
            holder.contentHolder.setOrientation(LinearLayout.HORIZONTAL);
            holder.contentHolderAdditional.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.messageView.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, context.getResources().getDimensionPixelSize(R.dimen.chat_bulb_content_vertical_padding));
            layoutParams.weight = 1;
            holder.messageView.setLayoutParams(layoutParams);
        } else if (cell.message.length() < 30 && gatheredLinks == 0 && hasReply) {
            holder.contentHolder.setOrientation(LinearLayout.VERTICAL);
            holder.contentHolderAdditional.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.messageView.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, context.getResources().getDimensionPixelSize(R.dimen.chat_bulb_content_vertical_padding));
            layoutParams.weight = 1;
            holder.messageView.setLayoutParams(layoutParams);
        } else {
            holder.contentHolder.setOrientation(LinearLayout.VERTICAL);
            holder.contentHolderAdditional.setOrientation(LinearLayout.VERTICAL);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.messageView.getLayoutParams();
            layoutParams.weight = 0;
            holder.messageView.setLayoutParams(layoutParams);
        }
        // Applied on every bind so recycled views follow the current font size.
        holder.messageView.setTextSize(fontSize);
        holder.messageView.setEmojiSize(Utilities.dp(fontSize));

        // Records which message this view now shows, so the next bind can tell whether its
        // link-status tag still applies.
        holder.messageView.setTag(R.id.TAG_CHAT_ITEM_MESSAGE, cell.message);
        holder.messageView.setTag(R.id.TAG_CHAT_ITEM_TYPE, Integer.valueOf(0));
        return hasHighLight;
    }

    /**
     * Returns the thumbnail path from MediaHelper, or null when none was set. Status 0 without a
     * thumbnail leaves the image empty; any other status shows a placeholder matched to the bubble
     * brightness.
     */
    String setImage(ChatViewHolder.ImageCellViewHolder holder, ChatCell.ImageCell cell) {
        String path = cell.message;
        int ttl = cell.ttl;
        int status = cell.status;
        ImageView imageView = holder.contentHolder;
        ImageView overlaidView = holder.overlayImage;

        holder.timeView.setText(cell.time);
        setBlurbColor(cell.isOwn, imageView.getBackground(), null, 0);

        // The last argument is true only when the message has a positive time-to-live.
        String thumb = MediaHelper.getInstance().setMediaThumb(1, path, imageView, ttl > 0);
        if (thumb == null) {
            overlaidView.setVisibility(View.GONE);
            if (status == 0) {
                imageView.setImageResource(0);
            } else {
                imageView.setImageResource(blurbBrightness < LUM_THRESHOLD ? R.drawable.no_image_inv : R.drawable.no_image);
                // Logs only the file name, taken as the part after the last '/': "a/b/c.jpg" gives
                // "c.jpg".
                UILog.i(TAG, "setImage(), thumb not found: " + path.split("/")[path.split("/").length - 1]);
            }
        } else {
            toggleTimerIcon(ttl, overlaidView, status);
        }
        // Status 0 and 6 show the progress view; every other status hides it.
        if (status == 0 || status == 6) {
            holder.progressView.setVisibility(View.VISIBLE);
        } else {
            holder.progressView.setVisibility(View.GONE);
        }
        return thumb;
    }

    /**
     * Same flow as setImage, but the overlay always shows when a thumbnail exists: a play button
     * without a TTL, and otherwise the hidden or under-timer icon.
     */
    String setVideo(ChatViewHolder.VideoCellViewHolder holder, ChatCell.VideoCell cell) {
        String path = cell.message;
        int ttl = cell.ttl;
        int status = cell.status;
        ImageView imageView = holder.contentHolder;
        ImageView overlaidView = holder.overlayImage;

        holder.timeView.setText(cell.time);
        setBlurbColor(cell.isOwn, imageView.getBackground(), null, 0);

        String thumb = MediaHelper.getInstance().setMediaThumb(5, path, imageView, ttl > 0);
        if (thumb == null) {
            overlaidView.setVisibility(View.GONE);
            if (status == 0) {
                imageView.setImageResource(0);
            } else {
                imageView.setImageResource(blurbBrightness < LUM_THRESHOLD ? R.drawable.no_image_inv : R.drawable.no_image);
                UILog.i(TAG, "setVideo(), thumb not found: " + path.split("/")[path.split("/").length - 1]);
            }
        } else {
            overlaidView.setVisibility(View.VISIBLE);
            // ttl <= 0 gives the play button. A positive ttl gives image_under_timer when status
            // is 3 and image_hidden for any other status.
            overlaidView.setImageResource(ttl <= 0
                    ? R.drawable.play_button : status != 3
                    ? R.drawable.image_hidden : R.drawable.image_under_timer);
        }
        if (status == 0 || status == 6) {
            holder.progressView.setVisibility(View.VISIBLE);
        } else {
            holder.progressView.setVisibility(View.GONE);
        }
        return thumb;
    }

    /**
     * Tints the bubble and loads the map thumbnail from cell.message. It has no placeholder or
     * progress handling, and the overlay is left to toggleTimerIcon.
     */
    void setLocation(ChatViewHolder.LocationCellViewHolder holder, ChatCell.LocationCell cell) {
        ImageView imageView = holder.contentHolder;

        holder.timeView.setText(cell.time);
        setBlurbColor(cell.isOwn, imageView.getBackground(), null, 0);

        MediaHelper.getInstance().setMapThumb(cell.message, imageView, cell.ttl > 0);
        toggleTimerIcon(cell.ttl, holder.overlayImage, cell.status);
    }

    /**
     * The contact name goes into the message view in the bubble's text color. The avatar icon
     * variant follows the brightness that setBlurbColor just stored.
     */
    void setContact(ChatViewHolder.ContactCellViewHolder holder, ChatCell.ContactCell cell) {
        TextView view = holder.messageView;
        holder.timeView.setText(cell.time);
        setBlurbColor(cell.isOwn, holder.contentHolder.getBackground(), view);
        view.setTextSize(fontSize);

        view.setText(cell.name);
        holder.avatarImage.setImageResource(blurbBrightness < LUM_THRESHOLD ? R.drawable.ic_contact_small_inv : R.drawable.ic_contact_small);
    }

    /**
     * Returns the path MediaHelper resolves for the document. The size line is filled only when
     * that file exists.
     */
    String setDocument(ChatViewHolder.DocCellViewHolder holder, ChatCell.DocumentCell cell) {
        TextView tagView = holder.messageView;
        holder.timeView.setText(cell.time);
        setBlurbColor(cell.isOwn, holder.contentHolder.getBackground(), holder.messageView);
        // The size line uses white on dark bubbles and the secondary color on light ones, not the
        // primary dark text used for the name.
        holder.sizeView.setTextColor(blurbBrightness < LUM_THRESHOLD ? Color.WHITE : textSecondaryColor);
        tagView.setTextSize(fontSize);
        String path = cell.message;

        String thumb = MediaHelper.getInstance().setDocThumb(path);
        if (Utilities.fileExists(thumb)) {
            // Integer division by 1000: 2500 bytes shows "2 KB" and 999 bytes shows "0 KB".
            String size = String.format("%s KB", Integer.valueOf(MediaHelper.getInstance().getFileSize(thumb) / 1000));
            holder.sizeView.setText(size);
        }
        holder.docImage.setImageResource(R.drawable.ic_document);
        if (cell.originalName != null) {
            // Takes the part after the last dot: "report.final.pdf" gives "pdf". A name with no
            // dot shows the whole name as the extension.
            String extension = cell.originalName.split("\\.")[cell.originalName.split("\\.").length - 1];
            holder.extensionView.setText(extension);
            tagView.setText(cell.originalName);
        } else {
            // Without an original name, the resolved path itself is shown as the label.
            tagView.setText(thumb);
        }

        // The small overlay appears only for a positive TTL: message_under_timer_small when status
        // is 3, and message_hidden_small otherwise.
        if (cell.ttl <= 0) {
            holder.overlayImage.setVisibility(View.GONE);
        } else {
            holder.overlayImage.setVisibility(View.VISIBLE);
            holder.overlayImage.setImageResource(cell.status != 3
                    ? R.drawable.message_hidden_small : R.drawable.message_under_timer_small);
        }
        if (cell.status == 0 || cell.status == 6) {
            holder.progressView.setVisibility(View.VISIBLE);
        } else {
            holder.progressView.setVisibility(View.GONE);
        }
        return thumb;
    }

    /**
     * isPlaying chooses between the stop and play icon. Returns the path resolved by
     * MediaHelper.setAudioThumb.
     */
    String setAudio(ChatViewHolder.VoiceMessageCellViewHolder holder, ChatCell.VoiceMessageCell cell, boolean isPlaying) {
        holder.timeView.setText(cell.time);
        setBlurbColor(cell.isOwn, holder.contentHolder.getBackground(), holder.messageView);
        String path = cell.message;

        String thumb = MediaHelper.getInstance().setAudioThumb(path);
        long ms = 0;
        if (cell.duration != null) {
            // A duration that isn't a number throws NumberFormatException here.
            float duration = Float.parseFloat(cell.duration);
            ms = (long) duration;
            // a fractional duration is taken as seconds
            if (ms != duration) {
                ms *= 1000;
            }
        }
        // Example: "2.5" truncates to 2, which differs from 2.5, so 2000 ms is used and the
        // fraction is lost. "4000" is whole and is used as 4000 ms.
        holder.messageView.setText(Utilities.representTime(ms));
        int play = R.drawable.message_play;
        int stop = R.drawable.message_stop;

        // Dark bubbles switch to the _inv icons. setBlurbColor has already turned the text white
        // for them, so only light bubbles set the dark color again here.
        if (blurbBrightness < LUM_THRESHOLD) {
            play = R.drawable.message_play_inv;
            stop = R.drawable.message_stop_inv;
        } else {
            holder.messageView.setTextColor(textDarkColor);
        }
        if (cell.status == 0 || cell.status == 6) {
            holder.progressView.setVisibility(View.VISIBLE);
        } else {
            holder.progressView.setVisibility(View.GONE);
        }
        holder.playIcon.setImageResource(isPlaying ? stop : play);
        holder.messageView.setTextSize(fontSize);
        return thumb;
    }

    /**
     * Text-bearing cells use the theme's primary text color as the light-bubble default.
     */
    private void setBlurbColor(boolean isOwn, Drawable background, TextView textView) {
        setBlurbColor(isOwn, background, textView, textDarkColor);
    }

    /**
     * Picks the outgoing or incoming color by isOwn, tints the bubble background with it, and
     * stores its luma in blurbBrightness for the caller. defaultColor is used only when a text
     * view is given; media cells pass null and 0.
     */
    private void setBlurbColor(boolean isOwn, Drawable background, TextView textView, int defaultColor) {
        int bulb;

        if (isOwn) {
            blurbBrightness = blurbOutLum;
            bulb = blurbOutColor;
        } else {
            blurbBrightness = blurbInLum;
            bulb = blurbInColor;
        }
        // The old filter is cleared first, so a recycled bubble drops the previous cell's tint
        // before the new SRC_IN tint replaces its pixels with the bubble color.
        background.setColorFilter(null);
        background.setColorFilter(bulb, PorterDuff.Mode.SRC_IN);
        if (textView != null) {
            textView.setTextColor(blurbBrightness < LUM_THRESHOLD ? Color.WHITE : defaultColor);
        }
    }

    /**
     * A positive TTL shows image_under_timer for status 3 and image_hidden for any other status.
     * No TTL hides the overlay.
     */
    private void toggleTimerIcon(int ttl, ImageView overlaidView, int status) {
        if (ttl > 0) {
            overlaidView.setVisibility(View.VISIBLE);
            overlaidView.setImageResource(status != 3
                    ? R.drawable.image_hidden : R.drawable.image_under_timer);
        } else {
            overlaidView.setVisibility(View.GONE);
        }
    }

    /**
     * For own messages, sets the status icon and row alpha from status. For others, shows the
     * sender name or hides it when it is empty. Either part returns quietly if the row layout
     * lacks its view.
     */
    void setCellInfoBox(View convertView, int status, String person, boolean isOwn) {
        if (isOwn) {
            ImageView imageView = convertView.findViewById(R.id.chat_row_status);
            if (imageView == null) {
                return;
            }
            // Statuses 0, 5, 6 and 7 show no icon at 0.6 alpha, and 8 shows the not-sent icon at
            // 0.6 alpha. Values outside 0–9 change neither the icon nor the alpha.
            switch (status) {
                case 0:
                    imageView.setBackgroundResource(0);
                    convertView.setAlpha(0.6f);
                    break;
                case 1:
                    imageView.setBackgroundResource(R.drawable.ic_chat_status_sent);
                    imageView.getBackground().setColorFilter(null);
                    // Uses blurbOutLum directly, since this icon only appears on outgoing bubbles
                    // and blurbBrightness may belong to another cell.
                    imageView.getBackground().setColorFilter(blurbOutLum < LUM_THRESHOLD ?
                            ContextCompat.getColor(context, R.color.chat_window_text_secondary) : Color.BLACK, PorterDuff.Mode.SRC_IN);
                    convertView.setAlpha(1f);
                    break;
                case 2:
                    imageView.setBackgroundResource(R.drawable.ic_chat_status_delivered);
                    imageView.getBackground().setColorFilter(null);
                    imageView.getBackground().setColorFilter(blurbOutLum < LUM_THRESHOLD ?
                            ContextCompat.getColor(context, R.color.chat_window_text_secondary) : Color.BLACK, PorterDuff.Mode.SRC_IN);
                    convertView.setAlpha(1f);
                    break;
                case 3:
                    imageView.setBackgroundResource(R.drawable.ic_chat_status_read);
                    imageView.getBackground().setColorFilter(null);
                    // The read icon takes the light primary color on dark bubbles and the primary
                    // color on light ones, instead of the gray and black used for sent and
                    // delivered.
                    imageView.getBackground().setColorFilter(blurbOutLum < LUM_THRESHOLD ?
                            ContextCompat.getColor(context, R.color.primary_light) : ContextCompat.getColor(context, R.color.primary), PorterDuff.Mode.SRC_IN);
                    convertView.setAlpha(1f);
                    break;
                case 4:
                    imageView.setBackgroundResource(R.drawable.ic_chat_status_not_sent);
                    convertView.setAlpha(1f);
                    break;
                case 5:
                    imageView.setBackgroundResource(0);
                    convertView.setAlpha(0.6f);
                    break;
                case 6:
                    imageView.setBackgroundResource(0);
                    convertView.setAlpha(0.6f);
                    break;
                case 7:
                    imageView.setBackgroundResource(0);
                    convertView.setAlpha(0.6f);
                    break;
                case 8:
                    imageView.setBackgroundResource(R.drawable.ic_chat_status_not_sent);
                    convertView.setAlpha(0.6f);
                    break;
                case 9:
                    imageView.setBackgroundResource(R.drawable.ic_chat_status_blocked);
                    convertView.setAlpha(1f);
                    break;
            }
        } else {
            TextView tagView = convertView.findViewById(R.id.chat_row_person);
            if (tagView == null) {
                return;
            }
            // Only the exact empty string hides the label.
            if ("".equals(person)) {
                tagView.setVisibility(View.GONE);
            } else {
                tagView.setText(person);
                tagView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns the original text when the term is absent, and otherwise a SpannableString with one
     * background-color span per match. Example: "Hello hello" with "hello" gets spans 0–5 and
     * 6–11.
     */
    private CharSequence highlight(String text, String search) {
        String lcaseStr = text.toLowerCase();
        int index = lcaseStr.indexOf(search);
        if (index < 0) {
            return text;
        }
        Spannable wordToSpan = new SpannableString(text);

        int start;
        int end;
        // Each search resumes after the end of the previous match, so matches don't overlap:
        // "aaaa" with "aa" gets two spans, not three.
        for (; index >= 0; index = lcaseStr.indexOf(search, index + search.length())) {
            // Indices come from the lowercased copy, whose length can differ from the original for
            // some characters, so they are clamped to the original's length.
            start = Math.min(index, text.length());
            end = Math.min(index + search.length(), text.length());
            wordToSpan.setSpan(new BackgroundColorSpan(textHighlightColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return wordToSpan;
    }

    /**
     * If the chat extra names a preview image already stored in the account folder, it is shown at
     * once and marked Valid. Otherwise the text is crawled, and the first image URL found is
     * downloaded under a name derived from the text.
     */
    private void setLinkPreview(String url, ChatViewHolder.TextCellViewHolder holder, final int messageID, ChatExtra chatExtra) {
        UILog.i(TAG, "setLinkPreview: " + url);
        ImageView linkView = holder.linkPreview;
        LinearLayout contentHolder = holder.contentHolder;
        TextView messageView = holder.messageView;
        // Hashes only the part after the last '/': "a/b/c" hashes "c", so the file becomes
        // ACC_FOLDER + hash + ".jpg".
        String hash = Utilities.getHash(url.split("/")[url.split("/").length - 1]);
        final String linkImg = AppFolders.getInstance().ACC_FOLDER + hash + ".jpg";

        if (Utilities.fileExists(AppFolders.getInstance().ACC_FOLDER + chatExtra.get("linkImage"))) {
            messageView.setTag(R.id.TAG_CHAT_ITEM_LINK_STATUS, LinkStatus.Valid);
            MediaHelper.getInstance().setLinkPreview(AppFolders.getInstance().ACC_FOLDER + chatExtra.get("linkImage"), linkView);
            resizeTextBlurb(true, contentHolder, linkView);
        } else {
            TextCrawler textCrawler = new TextCrawler();
            LinkParseController parseController = new LinkParseController(textCrawler);
            // The parse controller is registered with the chat state controller before the crawl
            // starts.
            chatStateController.addObserver(parseController);
            textCrawler.makePreview(new LinkPreviewCallback() {
                @Override
                public void onPre() {
                }

                @Override
                public void onPos(final SourceContent sourceContent, boolean isNull) {
                    // The holder may have been rebound to another message meanwhile.
                    if (!url.equals(messageView.getText().toString())) {
                        return;
                    }
                    // The attempt counts as Valid only with a non-null result, a non-empty final
                    // URL, and a first image that matches Patterns.WEB_URL.
                    if (!isNull && !sourceContent.getFinalUrl().equals("")) {
                        List<String> images = sourceContent.getImages();
                        if (images != null && images.size() != 0) {
                            String webUrl = images.get(0);
                            Uri imgUri = null;

                            if (webUrl != null && !webUrl.isEmpty() && Patterns.WEB_URL.matcher(webUrl).matches()) {
                                imgUri = Uri.parse(webUrl);
                            }

                            if (imgUri != null) {
                                messageView.setTag(R.id.TAG_CHAT_ITEM_LINK_STATUS, LinkStatus.Valid);
                                // MediaHelper gets the remote URI, the local target path, and the
                                // chat and message IDs.
                                MediaHelper.getInstance().setLinkPreview(imgUri, linkImg, linkView, chatId, messageID);
                                resizeTextBlurb(true, contentHolder, linkView);
                                return;
                            }
                        }
                    }
                    // Every other outcome marks the view Invalid, which makes setText skip the
                    // preview on later binds of the same message.
                    messageView.setTag(R.id.TAG_CHAT_ITEM_LINK_STATUS, LinkStatus.Invalid);
                }
            }, url);
        }
    }

    /**
     * true fixes the bubble width to LINK_PREVIEW_W and shows the preview image. false lets the
     * bubble wrap its content and hides the image. Height wraps in both cases.
     */
    private void resizeTextBlurb(boolean hasPreviewImage, View textBlurb, ImageView previewImage) {
        if (hasPreviewImage) {
            textBlurb.getLayoutParams().width = MediaHelper.LINK_PREVIEW_W;
            textBlurb.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            textBlurb.requestLayout();
            previewImage.setVisibility(View.VISIBLE);
        } else {
            textBlurb.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            textBlurb.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            textBlurb.requestLayout();
            previewImage.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the reply strip of a text-cell holder from the quoted cell. Text, audio, contact,
     * document and info quotes show a line of text; image, video and location quotes show a
     * thumbnail instead. Own quotes are labelled with the "you" string, and others with the sender
     * or chatTitle.
     */
    public void setReply(ChatViewHolder cellViewHolder, final ChatCell cell, String chatTitle) {
        if (cell instanceof ChatCell.TextCell) {
            // Whatever the quoted cell's type, the holder is cast to TextCellViewHolder, so this
            // must only be called with a text-cell holder.
            ChatViewHolder.TextCellViewHolder viewHolder = ((ChatViewHolder.TextCellViewHolder) cellViewHolder);

            viewHolder.replyContainer.setVisibility(View.VISIBLE);
            viewHolder.replyMessage.setVisibility(View.VISIBLE);
            viewHolder.replyUser.setVisibility(View.VISIBLE);
            viewHolder.replyImage.setVisibility(View.GONE);

            // Own cells show the "you" string. Otherwise an empty person falls back to chatTitle, and
            // person must not be null.
            viewHolder.replyUser.setText(cell.isOwn ? context.getString(R.string.you) :
                    ((ChatCell.TextCell) cell).person.isEmpty() ? chatTitle : ((ChatCell.TextCell) cell).person);

            viewHolder.replyMessage.setText(cell.message);
        } else if (cell instanceof ChatCell.ImageCell) {
            ChatViewHolder.TextCellViewHolder viewHolder = ((ChatViewHolder.TextCellViewHolder) cellViewHolder);
            viewHolder.replyContainer.setVisibility(View.VISIBLE);
            viewHolder.replyUser.setVisibility(View.VISIBLE);
            viewHolder.replyMessage.setVisibility(View.GONE);
            viewHolder.replyImage.setVisibility(View.VISIBLE);
            viewHolder.replyUser.setText(cell.isOwn ? context.getString(R.string.you) :
                    ((ChatCell.ImageCell) cell).person.isEmpty() ? chatTitle : ((ChatCell.ImageCell) cell).person);

            // Same thumbnail call as setImage, drawn into the small reply image.
            MediaHelper.getInstance().setMediaThumb(1, cell.message, viewHolder.replyImage, cell.ttl > 0);
        } else if (cell instanceof ChatCell.VideoCell) {
            ChatViewHolder.TextCellViewHolder viewHolder = ((ChatViewHolder.TextCellViewHolder) cellViewHolder);
            viewHolder.replyContainer.setVisibility(View.VISIBLE);
            viewHolder.replyUser.setVisibility(View.VISIBLE);
            viewHolder.replyMessage.setVisibility(View.GONE);
            viewHolder.replyImage.setVisibility(View.VISIBLE);
            viewHolder.replyUser.setText(cell.isOwn ? context.getString(R.string.you) :
                    ((ChatCell.VideoCell) cell).person.isEmpty() ? chatTitle : ((ChatCell.VideoCell) cell).person);

            MediaHelper.getInstance().setMediaThumb(5, cell.message, viewHolder.replyImage, cell.ttl > 0);
        } else if (cell instanceof ChatCell.VoiceMessageCell) {
            ChatViewHolder.TextCellViewHolder viewHolder = ((ChatViewHolder.TextCellViewHolder) cellViewHolder);
            viewHolder.replyContainer.setVisibility(View.VISIBLE);
            viewHolder.replyMessage.setVisibility(View.VISIBLE);
            viewHolder.replyUser.setVisibility(View.VISIBLE);
            viewHolder.replyImage.setVisibility(View.GONE);
            viewHolder.replyUser.setText(cell.isOwn ? context.getString(R.string.you) :
                    ((ChatCell.VoiceMessageCell) cell).person.isEmpty() ? chatTitle : ((ChatCell.VoiceMessageCell) cell).person);

            // Voice messages are quoted by a media-type label instead of their path.
            viewHolder.replyMessage.setText(context.getString(R.string.media_type_audio));
        } else if (cell instanceof ChatCell.ContactCell) {
            ChatViewHolder.TextCellViewHolder viewHolder = ((ChatViewHolder.TextCellViewHolder) cellViewHolder);
            viewHolder.replyContainer.setVisibility(View.VISIBLE);
            viewHolder.replyMessage.setVisibility(View.VISIBLE);
            viewHolder.replyUser.setVisibility(View.VISIBLE);
            viewHolder.replyImage.setVisibility(View.GONE);
            viewHolder.replyUser.setText(cell.isOwn ? context.getString(R.string.you) :
                    ((ChatCell.ContactCell) cell).person.isEmpty() ? chatTitle : ((ChatCell.ContactCell) cell).person);

            viewHolder.replyMessage.setText(cell.message);
        } else if (cell instanceof ChatCell.DocumentCell) {
            ChatViewHolder.TextCellViewHolder viewHolder = ((ChatViewHolder.TextCellViewHolder) cellViewHolder);
            viewHolder.replyContainer.setVisibility(View.VISIBLE);
            viewHolder.replyMessage.setVisibility(View.VISIBLE);
            viewHolder.replyUser.setVisibility(View.VISIBLE);
            viewHolder.replyImage.setVisibility(View.GONE);
            viewHolder.replyUser.setText(cell.isOwn ? context.getString(R.string.you) :
                    ((ChatCell.DocumentCell) cell).person.isEmpty() ? chatTitle : ((ChatCell.DocumentCell) cell).person);
            // Shows originalName, which may be null, unlike setDocument, which falls back to the
            // path.
            viewHolder.replyMessage.setText(((ChatCell.DocumentCell) cell).originalName);
        } else if (cell instanceof ChatCell.LocationCell) {
            ChatViewHolder.TextCellViewHolder viewHolder = ((ChatViewHolder.TextCellViewHolder) cellViewHolder);
            viewHolder.replyContainer.setVisibility(View.VISIBLE);
            viewHolder.replyUser.setVisibility(View.VISIBLE);
            viewHolder.replyMessage.setVisibility(View.GONE);
            viewHolder.replyImage.setVisibility(View.VISIBLE);
            viewHolder.replyUser.setText(cell.isOwn ? context.getString(R.string.you) :
                    ((ChatCell.LocationCell) cell).person.isEmpty() ? chatTitle : ((ChatCell.LocationCell) cell).person);

            MediaHelper.getInstance().setMapThumb(cell.message, viewHolder.replyImage, cell.ttl > 0);
        } else if (cell instanceof ChatCell.InfoCell) {
            // Info cells show only their message, with no sender label.
            ChatViewHolder.TextCellViewHolder viewHolder = ((ChatViewHolder.TextCellViewHolder) cellViewHolder);
            viewHolder.replyContainer.setVisibility(View.VISIBLE);
            viewHolder.replyMessage.setVisibility(View.VISIBLE);
            viewHolder.replyImage.setVisibility(View.GONE);
            viewHolder.replyUser.setVisibility(View.GONE);
            viewHolder.replyMessage.setText(cell.message);
        }
        ((ChatViewHolder.TextCellViewHolder) cellViewHolder).replyContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hands back the quoted cell itself, not the cell that holds the reply, and the
                // listener must be non-null.
                chatCellReplyClickListener.OnChatCellReplyListener(cell);
            }
        });
    }

    /**
     * Kept in the TAG_CHAT_ITEM_LINK_STATUS tag of the message view. Its value applies only while
     * the TAG_CHAT_ITEM_MESSAGE tag matches the bound message.
     */
    private enum LinkStatus {
        Unchecked,
        Valid,
        Invalid
    }

    /**
     * Implemented by the owner of this adapter to react when a reply strip is tapped.
     */
    public interface ChatCellReplyClickListener {
        void OnChatCellReplyListener(ChatCell cell);
    }
}
