/*
 * Builds the app-wide tag lists from StartActivity.gT2Categories: each category yields one
 * category tag followed by one tag per comma-separated group name. Every tag goes into
 * StartActivity.gAllTags, and filterTag also copies it into gFilteredTags when its locked flag
 * matches the mode passed to initialiseTags. A tag's chosen state comes from the saved selection
 * loaded from tags.ser and matched on Tag.normalise keys. All results live in StartActivity
 * statics, and filterTag and isInSavedTags depend on the state that initialiseTags sets up first.
 */
package com.dratavel.edu;

import com.dratavel.lib.cache.Persist;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.request.RequestManager;

import java.util.ArrayList;

public class CommsHandlerImpl {
    private static final String                         mClass = "CommsHandlerImpl";
    private Callback mSubmitCallback;
    private RequestManager                              mRequestManager;
    /**
     * Set by initialiseTags. It decides which tags filterTag keeps: locked ones in locked-profile
     * mode, otherwise unlocked ones.
     */
    private boolean                                     mIsLockedProfileScreen;

    /*
     *************************************************************************************************************
     *                                              CommsHandlerImpl
     + ************************************************************************************************************
     */
    
    
    
    private void filterTag (Tag tag,int reference) {
        Logger log = new Logger (mClass,"filterTag");
        
        // The two branches keep complementary sets, so a tag goes to gFilteredTags in exactly one
        // of the two modes. Its reference is set only when it is kept.
        if (mIsLockedProfileScreen) {
            if (tag.isLockedForProfileScreen()) {
                tag.setReference(reference);
                StartActivity.gFilteredTags.add(tag);
            }
        } else {
            if (!tag.isLockedForProfileScreen()) {
                tag.setReference(reference);
                StartActivity.gFilteredTags.add(tag);
            }
        }
    }

   
    /**
     * Does a linear search of the saved keys for the normalised form of the category code and
     * group name. A null gSavedTags or a null entry gives false. Category tags are looked up with
     * a null group name.
     */
    private boolean isInSavedTags (long catCode,String grpName) {
        boolean ret = false;
        new Logger(mClass,"isInSavedTags");
        if (StartActivity.gSavedTags != null) {
            String key = Tag.normalise(catCode,grpName);
            for (String savedTag : StartActivity.gSavedTags) {
                if (savedTag != null && savedTag.equals(key)) {
                    ret = true;
                    break;
                }
            }
        }
        return (ret);
    }

    
    private void initialiseTags(boolean isLockedProfileScreen) {
        int reference = 0;
        Logger log = new Logger(mClass,"initialiseTags");
        log.info("IsLockedProfileScreen "+isLockedProfileScreen);
        // The saved selection must be loaded first so that the isInSavedTags calls below can see
        // it.
        StartActivity.gSavedTags = Persist.loadSelected("tags.ser");
        
        mIsLockedProfileScreen = isLockedProfileScreen;
        // Both lists are replaced on every call, so tags from an earlier run are dropped.
        StartActivity.gAllTags = new ArrayList<Tag>();
        StartActivity.gFilteredTags = new ArrayList<Tag>();
        if (StartActivity.gT2Categories != null) {
            for (int x = 0;x < StartActivity.gT2Categories.size();x++) {
                T2Category cat = StartActivity.gT2Categories.get(x);
                boolean chosen = isInSavedTags(cat.getCategoryCode(),null);
                boolean isLocked = false;
                // A category is locked only when its filter equals StartActivity.gLockedProfile; a
                // null filter or a null locked profile leaves it unlocked. Its group tags inherit
                // the same flag.
                if (cat.getCategoryFilter() != null) {
                    if (StartActivity.gLockedProfile != null) {
                        if (cat.getCategoryFilter().equals(StartActivity.gLockedProfile)) {
                            isLocked = true;
                        }
                    }
                }
                // Only the category tag carries the confirm code; group tags pass null for it.
                Tag newTag = new Tag(cat.getCategoryName(),cat.getCategoryCode(),true,isLocked,cat.getCategoryFilter(),cat.getCategoryConfirmCode());
                newTag.setChosen(chosen);
                newTag.setGroups(cat.getCategoryGroups());
                StartActivity.gAllTags.add(newTag);
                filterTag(newTag,reference);
                // reference counts every tag added to gAllTags, so a kept tag's reference is its
                // index there. For example, category A with groups "x, y" gives A=0, x=1 and y=2,
                // and the next category gets 3.
                reference++;
                if (cat.getCategoryGroups() != null) {
                    if (cat.getCategoryGroups().length() > 0) {
                        // Group names are trimmed. An empty piece, as in "a,,b", still becomes a
                        // tag with an empty name.
                        String[] bits = cat.getCategoryGroups().split(",");
                        for (int i=0;i<bits.length;i++) {
                            chosen = isInSavedTags(cat.getCategoryCode(),bits[i].trim());
                            Tag gpTag = new Tag(bits[i].trim(),cat.getCategoryCode(),false,isLocked,cat.getCategoryFilter(),null);
                            gpTag.setChosen(chosen);
                            StartActivity.gAllTags.add(gpTag);
                            filterTag(gpTag,reference);
                            reference++;
                        }
                    }
                }
            }
        }
        log.info(StartActivity.gAllTags.size()+" tags "+StartActivity.gFilteredTags.size()+" filtered tags for >"+StartActivity.gT2Filter+"<");
    }
}
