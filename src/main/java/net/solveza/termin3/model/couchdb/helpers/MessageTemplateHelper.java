/*
 * Moves message templates between a stored form that uses fixed tokens such as #ORG_NAME and a
 * localized form shown to the user, and fills those tokens for a reminder. The default template is
 * created from string resources, or rewritten when its stored text differs. A reminder's message
 * is built by collecting its snapshot values into a token-to-value map and substituting them into
 * its template text.
 */
package net.solveza.termin3.model.couchdb.helpers;

import android.content.Context;

import java.util.HashMap;

import net.solveza.termin3.R;
import net.solveza.termin3.model.couchdb.CouchDbFacade;
import net.solveza.termin3.model.couchdb.entities.MessageTemplateEntity;
import net.solveza.termin3.model.couchdb.entities.OrganizationEntity;
import net.solveza.termin3.model.couchdb.entities.ReminderEntity;
import net.solveza.termin3.utils.DateUtil;
import net.solveza.termin3.utils.SharedPrefsUtil;

public class MessageTemplateHelper {

    /**
     * Does nothing without an organization. It looks the template up by its localized default name
     * and saves only when the template is new or its text changed, so repeated calls do not
     * rewrite it.
     */
    public static void updateDemoMessageTemplateIfNeeded(final Context context){
        OrganizationEntity organizationEntity = CouchDbFacade.getInstance().getOrganization();

        if(organizationEntity != null){

            final String name = context.getString(R.string.message_template_default_name);
            // The placeholder tokens are passed as format arguments, so the default text holds the
            // stored-form tokens.
            final String content = context.getString(R.string.message_template_default_content,
                    "#RECIPIENT_NAME", "#TERMIN_START_DATE", "#TERMIN_START_TIME", "#STAFF_NAME", "#ORG_NAME");

            MessageTemplateEntity template = CouchDbFacade.getInstance().getMessageTemplateByName(name);

            if(template == null){
                template = new MessageTemplateEntity();

                template.setName(name);
                template.setTemplate(content);

                template.save();
            }else{
                if(!template.getTemplate().equals(content)){
                    template.setTemplate(content);

                    template.save();
                }
            }

        }
    }

    /**
     * A null reminder is ignored; a reminder without a template gets a null message, because the
     * apply step returns null.
     */
    public static void setMessageForReminder(Context context, ReminderEntity reminderEntity){

        if(reminderEntity != null){
            HashMap<String, String> params = createParamsForMessageTemplate(context, reminderEntity);
            reminderEntity.setMessage(applyParamsOnMessageTemplate(params, reminderEntity.getMessageTemplate()));
        }
    }

    /**
     * Returns an empty map for a null reminder. A null recipient name becomes "", which removes
     * that token, while null staff or organization names are skipped by the apply step and leave
     * their tokens in the text.
     */
    private static HashMap<String, String> createParamsForMessageTemplate(Context context, ReminderEntity reminderEntity){

        HashMap<String, String> params = new HashMap<String, String>();

        if(reminderEntity != null){

            boolean isTimeFormat24h = SharedPrefsUtil.getPrefTimeFormatIs24(context);

            params.put("#RECIPIENT_NAME", reminderEntity.getSnapRecipientName()==null ? "" : reminderEntity.getSnapRecipientName());
            // The date uses the long format, and the time follows the 12- or 24-hour preference.
            params.put("#TERMIN_START_DATE", DateUtil.getDateAsString(context, reminderEntity.getSnapTerminTime(), DateUtil.DATE_FORMAT_RECURRING_HELPER_LONG));
            params.put("#TERMIN_START_TIME", DateUtil.getHourAsString(reminderEntity.getSnapTerminTime(), isTimeFormat24h));
            params.put("#STAFF_NAME", reminderEntity.getSnapStaffName());
            params.put("#ORG_NAME", reminderEntity.getSnapOrgName());

        }

        return params;
    }

    /**
     * Returns null when there is no template entity; otherwise it replaces every occurrence of
     * each token that has a non-null value.
     */
    private static String applyParamsOnMessageTemplate(HashMap<String, String> params, MessageTemplateEntity templateEntity){

        String result = null;

        if(templateEntity != null){
            result = templateEntity.getTemplate();

            String recip_name = params.get("#RECIPIENT_NAME");
            String start_date = params.get("#TERMIN_START_DATE");
            String start_time = params.get("#TERMIN_START_TIME");
            String staff_name = params.get("#STAFF_NAME");
            String org_name = params.get("#ORG_NAME");

            // replace takes both arguments literally, so "$" or "\" inside a value stay as they are.
            if(recip_name != null)      result = result.replace("#RECIPIENT_NAME", recip_name);
            // Replacements run in sequence, so a value that itself contains a later token, such as
            // a recipient name holding "#ORG_NAME", is replaced as well.
            if(start_date != null)      result = result.replace("#TERMIN_START_DATE", start_date);
            if(start_time != null)      result = result.replace("#TERMIN_START_TIME", start_time);
            if(staff_name != null)      result = result.replace("#STAFF_NAME", staff_name);
            if(org_name != null)        result = result.replace("#ORG_NAME", org_name);
        }

        return result;
    }

    /**
     * replaceAll treats each localized code as a regular expression. Only four tokens are mapped,
     * so #STAFF_NAME passes through unchanged.
     */
    public static String getMessageTemplateForDb(Context context, String template){
        String result = template;

        result = result.replaceAll(
                context.getString(R.string.message_template_code_org_name),
                "#ORG_NAME");

        result = result.replaceAll(
                context.getString(R.string.message_template_code_recipient_name),
                "#RECIPIENT_NAME");

        result = result.replaceAll(
                context.getString(R.string.message_template_code_termin_start_date),
                "#TERMIN_START_DATE");

        result = result.replaceAll(
                context.getString(R.string.message_template_code_termin_start_time),
                "#TERMIN_START_TIME");

        return result;
    }

    /**
     * Reverse of the method above. Here replaceAll reads "$" and "\" in the localized replacement
     * text as group references and escapes.
     */
    public static String getMessageTemplateHumanFriendly(Context context, String template){
        String result = template;

        result = result.replaceAll(
                "#ORG_NAME",
                context.getString(R.string.message_template_code_org_name));

        result = result.replaceAll(
                "#RECIPIENT_NAME",
                context.getString(R.string.message_template_code_recipient_name));

        result = result.replaceAll(
                "#TERMIN_START_DATE",
                context.getString(R.string.message_template_code_termin_start_date));

        result = result.replaceAll(
                "#TERMIN_START_TIME",
                context.getString(R.string.message_template_code_termin_start_time));

        return result;
    }

    /**
     * Returns the stored template text as is, with no tokens filled.
     */
    public static String getMessageTemplate(ReminderEntity reminderEntity, MessageTemplateEntity template){

        return template.getTemplate();
    }

}
