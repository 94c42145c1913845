/*
 * Caches the child views of each chat row layout so a recycled row can be rebound without
 * searching its view tree again. Each nested holder looks up its fields by id in its constructor
 * from the row it is given, and ChatScreenAdapter stores it on that row under TAG_VIEW_HOLDER. The
 * base class carries only the time view shared by the cell layouts. Several layouts reuse the same
 * ids: chat_row_holder, for example, is an ImageView in image, video and location rows and a
 * LinearLayout in the others.
 */
package com.obtenex.chat;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtenex.R;
import com.obtenex.ui.LoadProgressCircle;

import io.renmefen.emoji.EmojiTextView;

class ChatViewHolder {
    /**
     * Set by every subclass constructor except InfoCellViewHolder's, where it stays null.
     */
    TextView timeView;

    /**
     * Image and video holders look up identical ids and differ only in class. This lets getView
     * cast the holder stored on a row to the right type for either kind of cell.
     */
    static class ImageCellViewHolder extends ChatViewHolder {
        ImageView contentHolder;
        ImageView overlayImage;
        LoadProgressCircle progressView;

        ImageCellViewHolder(View v) {
            timeView = v.findViewById(R.id.chat_row_time);
            contentHolder = v.findViewById(R.id.chat_row_holder);
            overlayImage = v.findViewById(R.id.chat_row_overlay);
            progressView = v.findViewById(R.id.chat_row_progress_view);
        }
    }

    static class VideoCellViewHolder extends ChatViewHolder {
        ImageView contentHolder;
        ImageView overlayImage;
        LoadProgressCircle progressView;

        VideoCellViewHolder(View v) {
            timeView = v.findViewById(R.id.chat_row_time);
            contentHolder = v.findViewById(R.id.chat_row_holder);
            overlayImage = v.findViewById(R.id.chat_row_overlay);
            progressView = v.findViewById(R.id.chat_row_progress_view);
        }
    }

    /**
     * Location rows have no progress view, unlike image and video rows.
     */
    static class LocationCellViewHolder extends ChatViewHolder {
        ImageView contentHolder;
        ImageView overlayImage;

        LocationCellViewHolder(View v) {
            timeView = v.findViewById(R.id.chat_row_time);
            contentHolder = v.findViewById(R.id.chat_row_holder);
            overlayImage = v.findViewById(R.id.chat_row_overlay);
        }
    }

    /**
     * Contact rows read the avatar from chat_row_contact_icon rather than chat_row_icon.
     */
    static class ContactCellViewHolder extends ChatViewHolder {
        TextView messageView;
        LinearLayout contentHolder;
        ImageView avatarImage;

        ContactCellViewHolder(View v) {
            timeView = v.findViewById(R.id.chat_row_time);
            messageView = v.findViewById(R.id.chat_row_message);
            contentHolder = v.findViewById(R.id.chat_row_holder);
            avatarImage = v.findViewById(R.id.chat_row_contact_icon);
        }
    }

    /**
     * Document rows add size and extension labels. Both docImage here and playIcon in voice rows
     * are read from the id chat_row_icon.
     */
    static class DocCellViewHolder extends ChatViewHolder {
        TextView messageView;
        LinearLayout contentHolder;
        TextView sizeView;
        TextView extensionView;
        ImageView docImage;
        ImageView overlayImage;
        LoadProgressCircle progressView;

        DocCellViewHolder(View v) {
            timeView = v.findViewById(R.id.chat_row_time);
            messageView = v.findViewById(R.id.chat_row_message);
            contentHolder = v.findViewById(R.id.chat_row_holder);
            sizeView = v.findViewById(R.id.chat_row_doc_size);
            extensionView = v.findViewById(R.id.chat_row_doc_extension);
            docImage = v.findViewById(R.id.chat_row_icon);
            overlayImage = v.findViewById(R.id.chat_row_overlay);
            progressView = v.findViewById(R.id.chat_row_progress_view);
        }
    }

    static class VoiceMessageCellViewHolder extends ChatViewHolder {
        TextView messageView;
        LinearLayout contentHolder;
        ImageView playIcon;
        LoadProgressCircle progressView;

        VoiceMessageCellViewHolder(View v) {
            timeView = v.findViewById(R.id.chat_row_time);
            messageView = v.findViewById(R.id.chat_row_message);
            contentHolder = v.findViewById(R.id.chat_row_holder);
            playIcon = v.findViewById(R.id.chat_row_icon);
            progressView = v.findViewById(R.id.chat_row_progress_view);
        }
    }

    /**
     * Text rows hold a link preview, an additional content area and the views of the reply
     * preview.
     */
    static class TextCellViewHolder extends ChatViewHolder {
        EmojiTextView messageView;
        LinearLayout contentHolder;
        LinearLayout contentHolderAdditional;
        ImageView linkPreview;
        RelativeLayout replyContainer;
        TextView replyUser;
        TextView replyMessage;
        ImageView replyImage;

        TextCellViewHolder(View v) {
            timeView = v.findViewById(R.id.chat_row_time);
            contentHolder = v.findViewById(R.id.chat_row_holder);
            messageView = v.findViewById(R.id.chat_row_message);
            linkPreview = v.findViewById(R.id.chat_row_link_preview);
            contentHolderAdditional = v.findViewById(R.id.chat_row_holder_additional);
            replyContainer = v.findViewById(R.id.reply_container);
            replyUser = v.findViewById(R.id.reply_user);
            replyMessage = v.findViewById(R.id.reply_message);
            // The reply container starts hidden when the holder is built. This runs only on
            // inflate, so a recycled row keeps whatever visibility its last bind left.
            replyContainer.setVisibility(View.GONE);
            replyImage = v.findViewById(R.id.reply_image);
        }
    }

    /**
     * Info rows look up only their message view, under chat_row_info_msg.
     */
    static class InfoCellViewHolder extends ChatViewHolder {
        TextView messageView;

        InfoCellViewHolder(View v) {
            messageView = v.findViewById(R.id.chat_row_info_msg);
        }
    }
}
