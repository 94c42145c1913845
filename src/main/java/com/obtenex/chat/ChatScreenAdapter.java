/*
 * Binds a list of chat cells to row views for a ListView. getItemViewType maps each cell's class
 * to one of fifteen view-type codes. getView then inflates or recycles the matching layout, keeps
 * a ChatViewHolder in the row's tag, and hands the content to a new ChatCellAdapter. Finally it
 * writes the message, a type code and the person into view tags for later lookup. The cell list
 * and an id-keyed map of the same cells are set separately, and text cells use the map to find the
 * message they reply to. Reply taps come back through ChatCellReplyClickListener and are passed on
 * as list positions.
 */
package com.obtenex.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obtenex.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;

class ChatScreenAdapter extends BaseAdapter implements ChatCellAdapter.ChatCellReplyClickListener {

    /**
     * Backing list for getCount, getItem and reply-position lookup. setCells swaps only the
     * reference and sends no change notification from here.
     */
    private ArrayList<ChatCell> objects;
    /**
     * Cells keyed by integer id, read only to resolve a text cell's replyId. It stays null until
     * setCellsMap is called, so it must be set before any text cell with a replyId is bound.
     */
    private LinkedHashMap<Integer, ChatCell> objectsMap;

    /**
     * View-type codes returned by getItemViewType, which must stay within 0 to getViewTypeCount()
     * - 1. Outgoing and incoming cells get separate codes, so ListView reuses a row only for a
     * cell of the same class.
     */
    private static final int CELL_TEXT_OUT = 0;
    private static final int CELL_TEXT_IN = 1;
    private static final int CELL_INFO = 2;
    private static final int CELL_IMAGE_OUT = 3;
    private static final int CELL_IMAGE_IN = 4;
    private static final int CELL_VIDEO_OUT = 5;
    private static final int CELL_VIDEO_IN = 6;
    private static final int CELL_LOCATION_OUT = 7;
    private static final int CELL_LOCATION_IN = 8;
    private static final int CELL_CONTACT_OUT = 9;
    private static final int CELL_CONTACT_IN = 10;
    private static final int CELL_DOCUMENT_OUT = 11;
    private static final int CELL_DOCUMENT_IN = 12;
    private static final int CELL_VOICE_MESSAGE_OUT = 13;
    private static final int CELL_VOICE_MESSAGE_IN = 14;

    private ChatStateController chatStateController;
    private int chatId;

    private ReplyClickListener replyClickListener;
    /**
     * Passed to setReply when a text cell shows the message it replies to.
     */
    private String chatTitle = "";

    /**
     * Search text forwarded to setText on every text-row bind. Callers assign this field directly.
     */
    String searchQuery = "";

    ChatScreenAdapter(ArrayList<ChatCell> objects, ChatStateController chatStateController, int chatId, ReplyClickListener replyClickListener) {
        this.objects = objects;
        this.chatStateController = chatStateController;
        this.chatId = chatId;
        this.replyClickListener = replyClickListener;
    }

    void setCells(ArrayList<ChatCell> objects) {
        this.objects = objects;
    }

    void setCellsMap(LinkedHashMap<Integer, ChatCell> objects) {
        this.objectsMap = objects;
    }

    void setChatTitle(String chatTitle) {
        this.chatTitle = chatTitle;
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are plain positions, so they change whenever cells are inserted or removed above
        // a row.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must be at least the highest view-type code plus one: the constants run from 0 to 14,
        // which gives 15.
        return 15;
    }

    @Override
    public int getItemViewType(int position) {
        // Each branch fetches the item again and tests its concrete class. A cell of any other
        // class yields -1, which matches no case in getView's switch.
        if (getItem(position) instanceof ChatCell.TextCellOut) {
            return CELL_TEXT_OUT;
        } else if (getItem(position) instanceof ChatCell.TextCellIn) {
            return CELL_TEXT_IN;
        } else if (getItem(position) instanceof ChatCell.InfoCell) {
            return CELL_INFO;
        } else if (getItem(position) instanceof ChatCell.ImageCellOut) {
            return CELL_IMAGE_OUT;
        } else if (getItem(position) instanceof ChatCell.ImageCellIn) {
            return CELL_IMAGE_IN;
        } else if (getItem(position) instanceof ChatCell.VideoCellOut) {
            return CELL_VIDEO_OUT;
        } else if (getItem(position) instanceof ChatCell.VideoCellIn) {
            return CELL_VIDEO_IN;
        } else if (getItem(position) instanceof ChatCell.LocationCellOut) {
            return CELL_LOCATION_OUT;
        } else if (getItem(position) instanceof ChatCell.LocationCellIn) {
            return CELL_LOCATION_IN;
        } else if (getItem(position) instanceof ChatCell.ContactCellOut) {
            return CELL_CONTACT_OUT;
        } else if (getItem(position) instanceof ChatCell.ContactCellIn) {
            return CELL_CONTACT_IN;
        } else if (getItem(position) instanceof ChatCell.DocumentCellOut) {
            return CELL_DOCUMENT_OUT;
        } else if (getItem(position) instanceof ChatCell.DocumentCellIn) {
            return CELL_DOCUMENT_IN;
        } else if (getItem(position) instanceof ChatCell.VoiceMessageCellOut) {
            return CELL_VOICE_MESSAGE_OUT;
        } else if (getItem(position) instanceof ChatCell.VoiceMessageCellIn) {
            return CELL_VOICE_MESSAGE_IN;
        } else {
            return -1;
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;

        final Context ctx = parent.getContext();
        // A new ChatCellAdapter is built on every bind from the parent's context, with this
        // adapter as its reply listener, so reply taps reach OnChatCellReplyListener.
        final ChatCellAdapter adapter = new ChatCellAdapter(ctx, chatStateController, chatId, this);
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Every case follows the same steps. With no view to recycle, it inflates the out or in
        // layout chosen by isOwn and stores a new holder under TAG_VIEW_HOLDER; otherwise it reads
        // the holder back from the recycled view. It then binds the content and writes the lookup
        // tags. The TAG_CHAT_ITEM_TYPE codes are separate from the view-type constants: for
        // example, an image row writes 1 while its view type is 3 or 4.
        switch (getItemViewType(position)) {
            case CELL_IMAGE_OUT:
            case CELL_IMAGE_IN:
                ChatCell.ImageCell imageCell = (ChatCell.ImageCell) getItem(position);
                ChatViewHolder.ImageCellViewHolder imageHolder;
                if (convertView == null) {
                    v = inflater.inflate(imageCell.isOwn ? R.layout.chat_cell_image_out : R.layout.chat_cell_image_in, parent, false);

                    imageHolder = new ChatViewHolder.ImageCellViewHolder(v);
                    v.setTag(R.id.TAG_VIEW_HOLDER, imageHolder);
                } else {
                    imageHolder = (ChatViewHolder.ImageCellViewHolder) convertView.getTag(R.id.TAG_VIEW_HOLDER);
                }

                // setImage returns a path, and that path, not text, becomes the row's message tag.
                String path = adapter.setImage(imageHolder, imageCell);
                adapter.setCellInfoBox(v, imageCell.status, imageCell.person, imageCell.isOwn);

                v.setTag(R.id.TAG_CHAT_ITEM_MESSAGE, path);
                v.setTag(R.id.TAG_CHAT_ITEM_TYPE, 1);
                v.setTag(R.id.TAG_CHAT_ITEM_PERSON, imageCell.person);

                break;

            case CELL_INFO:
                ChatViewHolder.InfoCellViewHolder infoHolder;
                if (convertView == null) {
                    v = inflater.inflate(R.layout.chat_cell_info, parent, false);
                    infoHolder = new ChatViewHolder.InfoCellViewHolder(v);
                    v.setTag(R.id.TAG_VIEW_HOLDER, infoHolder);
                } else {
                    infoHolder = (ChatViewHolder.InfoCellViewHolder) convertView.getTag(R.id.TAG_VIEW_HOLDER);
                }

                // Info rows get no info box and no person tag, only the message and type code 0,
                // the same type code text rows use.
                ChatCell.InfoCell infoCell = (ChatCell.InfoCell) getItem(position);
                infoHolder.messageView.setText(infoCell.message);

                v.setTag(R.id.TAG_CHAT_ITEM_MESSAGE, infoCell.message);
                v.setTag(R.id.TAG_CHAT_ITEM_TYPE, 0);

                break;

            case CELL_TEXT_OUT:
            case CELL_TEXT_IN:
                ChatCell.TextCell textCell = (ChatCell.TextCell) getItem(position);
                ChatViewHolder.TextCellViewHolder textHolder;
                if (convertView == null) {
                    v = inflater.inflate(textCell.isOwn ? R.layout.chat_cell_out : R.layout.chat_cell_in, parent, false);
                    textHolder = new ChatViewHolder.TextCellViewHolder(v);
                    v.setTag(R.id.TAG_VIEW_HOLDER, textHolder);
                } else {
                    textHolder = (ChatViewHolder.TextCellViewHolder) v.getTag(R.id.TAG_VIEW_HOLDER);
                }
                // the reply id is stored as a string in the message extras
                boolean hasReply = (textCell.chatExtra.get("replyId") != null && objectsMap.get(Integer.valueOf(textCell.chatExtra.get("replyId"))) != null);
                // hasReply is true only when chatExtra has a replyId and objectsMap holds a cell
                // under that id parsed as an integer. For example, replyId "42" with no key 42 in
                // the map gives false. A replyId that is not a number makes Integer.valueOf throw
                // NumberFormatException. setText's result is kept on the cell as isHighlighted.
                textCell.isHighlighted = adapter.setText(textHolder, textCell, searchQuery, hasReply);
                adapter.setCellInfoBox(v, textCell.status, textCell.person, textCell.isOwn);
                // setReply runs whenever a replyId is present, even when hasReply is false, and
                // then receives the map's value for that id, which is null if the id is absent.
                if (!textCell.chatExtra.isEmpty() && textCell.chatExtra.get("replyId") != null) {
                    adapter.setReply(textHolder, objectsMap.get(Integer.valueOf(textCell.chatExtra.get("replyId"))), chatTitle);
                }
                v.setTag(R.id.TAG_CHAT_ITEM_MESSAGE, textCell.message);
                v.setTag(R.id.TAG_CHAT_ITEM_TYPE, 0);
                v.setTag(R.id.TAG_CHAT_ITEM_PERSON, textCell.person);

                break;

            case CELL_VIDEO_OUT:
            case CELL_VIDEO_IN:
                ChatCell.VideoCell videoCell = (ChatCell.VideoCell) getItem(position);
                ChatViewHolder.VideoCellViewHolder videoHolder;
                if (convertView == null) {
                    v = inflater.inflate(videoCell.isOwn ? R.layout.chat_cell_video_out : R.layout.chat_cell_video_in, parent, false);

                    videoHolder = new ChatViewHolder.VideoCellViewHolder(v);
                    v.setTag(R.id.TAG_VIEW_HOLDER, videoHolder);
                } else {
                    videoHolder = (ChatViewHolder.VideoCellViewHolder) convertView.getTag(R.id.TAG_VIEW_HOLDER);
                }

                // Like the image case, the path returned by the binder is what goes into the
                // message tag.
                String videoPath = adapter.setVideo(videoHolder, videoCell);
                adapter.setCellInfoBox(v, videoCell.status, videoCell.person, videoCell.isOwn);

                v.setTag(R.id.TAG_CHAT_ITEM_MESSAGE, videoPath);
                v.setTag(R.id.TAG_CHAT_ITEM_TYPE, 5);
                v.setTag(R.id.TAG_CHAT_ITEM_PERSON, videoCell.person);

                break;

            case CELL_LOCATION_OUT:
            case CELL_LOCATION_IN:
                ChatCell.LocationCell locationCell = (ChatCell.LocationCell) getItem(position);
                ChatViewHolder.LocationCellViewHolder locationHolder;
                if (convertView == null) {
                    v = inflater.inflate(locationCell.isOwn ? R.layout.chat_cell_location_out : R.layout.chat_cell_location_in, parent, false);

                    locationHolder = new ChatViewHolder.LocationCellViewHolder(v);
                    v.setTag(R.id.TAG_VIEW_HOLDER, locationHolder);
                } else {
                    locationHolder = (ChatViewHolder.LocationCellViewHolder) convertView.getTag(R.id.TAG_VIEW_HOLDER);
                }

                adapter.setLocation(locationHolder, locationCell);
                adapter.setCellInfoBox(v, locationCell.status, locationCell.person, locationCell.isOwn);

                v.setTag(R.id.TAG_CHAT_ITEM_MESSAGE, locationCell.message);
                v.setTag(R.id.TAG_CHAT_ITEM_TYPE, 2);
                v.setTag(R.id.TAG_CHAT_ITEM_PERSON, locationCell.person);

                break;

            case CELL_CONTACT_OUT:
            case CELL_CONTACT_IN:
                ChatCell.ContactCell contactCell = (ChatCell.ContactCell) getItem(position);
                ChatViewHolder.ContactCellViewHolder contactHolder;
                if (convertView == null) {
                    v = inflater.inflate(contactCell.isOwn ? R.layout.chat_cell_contact_out : R.layout.chat_cell_contact_in, parent, false);

                    contactHolder = new ChatViewHolder.ContactCellViewHolder(v);
                    v.setTag(R.id.TAG_VIEW_HOLDER, contactHolder);
                } else {
                    contactHolder = (ChatViewHolder.ContactCellViewHolder) convertView.getTag(R.id.TAG_VIEW_HOLDER);
                }
                adapter.setContact(contactHolder, contactCell);
                adapter.setCellInfoBox(v, contactCell.status, contactCell.person, contactCell.isOwn);

                v.setTag(R.id.TAG_CHAT_ITEM_MESSAGE, contactCell.message);
                // Contact and document rows also record a name under TAG_CHAT_ITEM_ORIGINAL_NAME:
                // the contact's name, or the document's original file name.
                v.setTag(R.id.TAG_CHAT_ITEM_ORIGINAL_NAME, contactCell.name);
                v.setTag(R.id.TAG_CHAT_ITEM_TYPE, 3);
                v.setTag(R.id.TAG_CHAT_ITEM_PERSON, contactCell.person);

                break;

            case CELL_DOCUMENT_IN:
            case CELL_DOCUMENT_OUT:
                ChatCell.DocumentCell documentCell = (ChatCell.DocumentCell) getItem(position);
                ChatViewHolder.DocCellViewHolder documentHolder;
                if (convertView == null) {
                    v = inflater.inflate(documentCell.isOwn ? R.layout.chat_cell_doc_out : R.layout.chat_cell_doc_in, parent, false);

                    documentHolder = new ChatViewHolder.DocCellViewHolder(v);
                    v.setTag(R.id.TAG_VIEW_HOLDER, documentHolder);
                } else {
                    documentHolder = (ChatViewHolder.DocCellViewHolder) convertView.getTag(R.id.TAG_VIEW_HOLDER);
                }

                String docPath = adapter.setDocument(documentHolder, documentCell);
                adapter.setCellInfoBox(v, documentCell.status, documentCell.person, documentCell.isOwn);

                v.setTag(R.id.TAG_CHAT_ITEM_MESSAGE, docPath);
                v.setTag(R.id.TAG_CHAT_ITEM_ORIGINAL_NAME, documentCell.originalName);
                v.setTag(R.id.TAG_CHAT_ITEM_TYPE, 6);
                v.setTag(R.id.TAG_CHAT_ITEM_PERSON, documentCell.person);

                break;

            case CELL_VOICE_MESSAGE_OUT:
            case CELL_VOICE_MESSAGE_IN:
                ChatCell.VoiceMessageCell voiceMessageCell = (ChatCell.VoiceMessageCell) getItem(position);
                ChatViewHolder.VoiceMessageCellViewHolder voiceMessageHolder;
                if (convertView == null) {
                    v = inflater.inflate(voiceMessageCell.isOwn ? R.layout.chat_cell_voice_out :
                            R.layout.chat_cell_voice_in, parent, false);

                    voiceMessageHolder = new ChatViewHolder.VoiceMessageCellViewHolder(v);
                    v.setTag(R.id.TAG_VIEW_HOLDER, voiceMessageHolder);
                } else {
                    voiceMessageHolder = (ChatViewHolder.VoiceMessageCellViewHolder) convertView.getTag(R.id.TAG_VIEW_HOLDER);
                }

                // The playing flag lives on the view, not on the cell. A freshly inflated view has
                // no such tag, so it reads as not playing, while a recycled view keeps whatever
                // flag was last set on it.
                Object isPlaying = v.getTag(R.id.TAG_CHAT_ITEM_IS_PLAYING);
                boolean isThisItemPlaying = isPlaying != null && (boolean) isPlaying;
                String voiceMessagePath = adapter.setAudio(voiceMessageHolder, voiceMessageCell, isThisItemPlaying);
                adapter.setCellInfoBox(v, voiceMessageCell.status, voiceMessageCell.person, voiceMessageCell.isOwn);

                v.setTag(R.id.TAG_CHAT_ITEM_MESSAGE, voiceMessagePath);
                v.setTag(R.id.TAG_CHAT_ITEM_TYPE, 7);
                v.setTag(R.id.TAG_CHAT_ITEM_PERSON, voiceMessageCell.person);

                break;
        }
        // After the switch, the plain tag holds position minus one, for example 4 for the row at
        // position 5. This replaces any plain tag set on the view before.
        v.setTag(position - 1);
        return v;
    }

    @Override
    public void OnChatCellReplyListener(ChatCell chatCell) {
        // indexOf finds the first equal cell in the current list, or -1 if the tapped cell is not
        // there, and that index is forwarded as the position.
        replyClickListener.OnReplyClick(objects.indexOf(chatCell));
    }

    /**
     * Receives the list position of a tapped reply, as worked out by OnChatCellReplyListener.
     */
    public interface ReplyClickListener {
        void OnReplyClick(int position);
    }
}
