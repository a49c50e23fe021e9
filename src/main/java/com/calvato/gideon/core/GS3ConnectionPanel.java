/*
 * Builds the connection form for S3-style bookmarks and copies values between it and a GBookmark.
 * The provider dropdown fills endpoint and region presets and decides whether temporary
 * credentials are offered; the auth dropdown in turn shows or hides the session-token row.
 * populateFromBookmark loads the fields, infers the provider from the endpoint text and restores
 * the auth method. applyToBookmark writes every field back, storing empty text as null. The
 * provider tables, detectProviderFromEndpoint and updateAuthMethods all depend on the same
 * provider index order.
 */
package com.calvato.gideon.core;

import com.calvato.gcore.GBookmark;
import com.calvato.gcore.GBookmarkManager;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class GS3ConnectionPanel implements GConnectionPanelInterface {

    /**
     * Both labels double as match keys: equals against them decides temporary mode, which is saved
     * as "session", or else "basic".
     */
    private static final String AUTH_BASIC = "Access Key + Secret";
    private static final String AUTH_TEMPORARY = "Temporary Credentials (Session Token)";

    private final JPanel panel;
    private final JComboBox providerCombo;
    private JComboBox authMethodCombo;
    private final JTextField bucketField;
    private final JTextField accessKeyField;
    private final JPasswordField secretKeyField;
    private final JLabel sessionTokenLabel;
    private final JPasswordField sessionTokenField;
    private final JTextField regionField;
    private final JTextField endpointField;
    private final JTextField initialPathField;

    // true while populateFromBookmark fills the fields, so the provider
    // listener doesn't overwrite them with the provider presets
    private boolean populatingFromBookmark = false;

    /**
     * Reordering these names also means updating the two tables below, the indexes returned by
     * detectProviderFromEndpoint, and the first and last checks in updateAuthMethods.
     */
    private static final String[] PROVIDER_NAMES = {
        "Amazon S3",
        "Backblaze B2",
        "Wasabi",
        "DigitalOcean Spaces",
        "Cloudflare R2",
        "MinIO",
        "Custom"
    };

    // Index-aligned with PROVIDER_NAMES; null means "leave the user's value alone".
    private static final String[] PROVIDER_ENDPOINTS = {
        "",
        "https://s3.us-west-004.backblazeb2.com",
        "https://s3.us-east-1.wasabisys.com",
        "https://nyc3.digitaloceanspaces.com",
        "https://<account_id>.r2.cloudflarestorage.com",
        "http://localhost:9000",
        null
    };

    /**
     * Index 0 pairs an empty endpoint with a region, so picking it clears the endpoint and sets
     * the region. Custom's nulls keep both fields as they are.
     */
    private static final String[] PROVIDER_REGIONS = {
        "us-east-1",
        "us-west-004",
        "us-east-1",
        "us-east-1",
        "auto",
        "us-east-1",
        null
    };

    /**
     * The rows are added top to bottom. The closing updateAuthMethods call offers both auth
     * methods for the default provider, selects basic and hides the token row. No preset is
     * applied, so region and endpoint start empty.
     */
    public GS3ConnectionPanel() {
        panel = new JPanel(new BorderLayout());

        JPanel form = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 5, 5);
        int row = 0;

        // Provider dropdown
        providerCombo = new JComboBox<>(PROVIDER_NAMES);
        // The selection is made before the listener exists, because the listener reads
        // authMethodCombo, which is still null at this point.
        providerCombo.setSelectedIndex(0);
        addRow(form, gbc, row++, GLocalized.LP_PROVIDER, providerCombo);

        providerCombo.addItemListener(e -> {
            // JComboBox also fires DESELECTED for the old item, and only SELECTED is handled.
            // Passing the current auth choice keeps temporary mode when switching between the
            // first provider and Custom.
            if (e.getStateChange() == ItemEvent.SELECTED && !populatingFromBookmark) {
                applyProviderPreset(providerCombo.getSelectedIndex());
                updateAuthMethods(providerCombo.getSelectedIndex(), (String) authMethodCombo.getSelectedItem());
            }
        });

        // Bucket
        bucketField = new JTextField();
        addRow(form, gbc, row++, GLocalized.LP_BUCKET, bucketField);

        // Auth method dropdown
        authMethodCombo = new JComboBox<>(new String[]{AUTH_BASIC});
        addRow(form, gbc, row++, GLocalized.LP_AUTHMETHOD, authMethodCombo);

        authMethodCombo.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED)
                updateSessionTokenVisibility();
        });

        // Access key
        accessKeyField = new JTextField();
        addRow(form, gbc, row++, GLocalized.LP_ACCESSKEY, accessKeyField);

        // Secret key
        secretKeyField = new JPasswordField();
        addRow(form, gbc, row++, GLocalized.LP_SECRETKEY, secretKeyField);

        // Session token (hidden by default)
        sessionTokenLabel = new JLabel(GLocalized.LP_SESSIONTOKEN);
        sessionTokenLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        sessionTokenField = new JPasswordField();
        addRow(form, gbc, row++, sessionTokenLabel, sessionTokenField);

        // Region
        regionField = new JTextField();
        addRow(form, gbc, row++, GLocalized.LP_REGION, regionField);

        // Endpoint URL
        endpointField = new JTextField();
        addRow(form, gbc, row++, GLocalized.LP_ENDPOINT, endpointField);

        // Initial path (opens to this bucket path/prefix)
        initialPathField = new JTextField();
        initialPathField.setToolTipText("The bucket path/prefix this bookmark opens. Use different remote paths to keep multiple bookmarks for the same host distinct.");
        addRow(form, gbc, row++, GLocalized.LP_REMOTEPATH, initialPathField);

        panel.add(form, BorderLayout.NORTH);

        // Initialize auth combo and visibility for default provider (Amazon S3)
        updateAuthMethods(0, AUTH_BASIC);
    }

    private void addRow(JPanel form, GridBagConstraints gbc, int row, String labelText, JComponent field) {
        JLabel label = new JLabel(labelText);
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        addRow(form, gbc, row, label, field);
    }

    /**
     * Column 0 holds the label, right-anchored and unstretched. Column 1 holds the field, filled
     * horizontally with weightx 1 so it takes all extra width. The shared constraints keep the
     * caller's insets.
     */
    private void addRow(JPanel form, GridBagConstraints gbc, int row, JLabel label, JComponent field) {
        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        form.add(label, gbc);

        gbc.gridx = 1;
        gbc.gridy = row;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        form.add(field, gbc);
    }

    /**
     * Out-of-range indexes are ignored, and null entries leave the matching field untouched.
     */
    private void applyProviderPreset(int index) {
        if (index < 0 || index >= PROVIDER_ENDPOINTS.length)
            return;
        String endpoint = PROVIDER_ENDPOINTS[index];
        String region = PROVIDER_REGIONS[index];
        if (endpoint != null)
            endpointField.setText(endpoint);
        if (region != null)
            regionField.setText(region);
    }

    /**
     * Example: preferred temporary with provider 2 offers basic only and selects it. The same
     * preference with provider 0 keeps temporary.
     */
    private void updateAuthMethods(int providerIndex, String preferred) {
        // Temporary credentials are only offered for Amazon S3 (index 0)
        // and for Custom (last index). Everyone else gets the static-key method only.
        boolean awsCapable = providerIndex == 0 || providerIndex == PROVIDER_NAMES.length - 1;

        // Rebuilding the items fires auth listener events along the way; the closing visibility
        // call settles the row for the final selection.
        authMethodCombo.removeAllItems();
        authMethodCombo.addItem(AUTH_BASIC);
        if (awsCapable)
            authMethodCombo.addItem(AUTH_TEMPORARY);

        // Keep the preferred selection if it's still offered, otherwise fall back
        // to basic (e.g. a temporary-credential bookmark reopened against a non-AWS provider).
        authMethodCombo.setSelectedItem(awsCapable && AUTH_TEMPORARY.equals(preferred) ? AUTH_TEMPORARY : AUTH_BASIC);

        updateSessionTokenVisibility();
    }

    /**
     * Hiding the row also clears the token so no stale value lingers. The panel is revalidated
     * because the grid rows change height.
     */
    private void updateSessionTokenVisibility() {
        boolean show = AUTH_TEMPORARY.equals(authMethodCombo.getSelectedItem());
        sessionTokenLabel.setVisible(show);
        sessionTokenField.setVisible(show);
        if (!show)
            sessionTokenField.setText("");
        panel.revalidate();
        panel.repaint();
    }

    /**
     * Checks run in order on lowercase substrings, and the first match wins. For example, an
     * endpoint containing "wasabisys.com" gives 2, and any host on port 9000 gives 5. Null or
     * empty gives 0, and anything unrecognized gives 6.
     */
    private int detectProviderFromEndpoint(String endpoint) {
        if (endpoint == null || endpoint.isEmpty())
            return 0; // Amazon S3 (no endpoint)

        String lower = endpoint.toLowerCase();
        if (lower.contains("backblazeb2.com"))
            return 1;
        if (lower.contains("wasabisys.com"))
            return 2;
        if (lower.contains("digitaloceanspaces.com"))
            return 3;
        if (lower.contains("r2.cloudflarestorage.com"))
            return 4;
        if (lower.contains("localhost") || lower.contains(":9000"))
            return 5;

        return 6; // Custom
    }

    @Override
    public JPanel getPanel() {
        return panel;
    }

    @Override
    public int getProtocolConstant() {
        return 4;
    }

    @Override
    public String getCardName() {
        return "S3";
    }

    @Override
    public void populateFromBookmark(GBookmark bm) {
        if (bm == null)
            return;

        // Setting the provider below fires the provider listener. The flag stops it from replacing
        // the loaded endpoint and region with presets.
        populatingFromBookmark = true;
        bucketField.setText(bm.getHostname() != null ? bm.getHostname() : "");
        accessKeyField.setText(bm.getS3AccessKey() != null ? bm.getS3AccessKey() : "");
        String sk = GBookmarkManager.getPassword(bm);
        secretKeyField.setText(sk != null ? sk : "");
        regionField.setText(bm.getS3Region() != null ? bm.getS3Region() : "");
        endpointField.setText(bm.getS3EndpointUrl() != null ? bm.getS3EndpointUrl() : "");
        initialPathField.setText(bm.getHomePath() != null ? bm.getHomePath() : "");

        // Detect provider from endpoint
        int providerIndex = detectProviderFromEndpoint(bm.getS3EndpointUrl());
        providerCombo.setSelectedIndex(providerIndex);

        // Restore auth method, but only choose "temporary" if this provider
        // actually offers it (updateAuthMethods itself falls back for non-AWS).
        String preferred = "session".equals(bm.getS3AuthMethod()) ? AUTH_TEMPORARY : AUTH_BASIC;
        updateAuthMethods(providerIndex, preferred);

        // The token is set only after updateAuthMethods, which would clear it whenever the basic
        // method ends up selected.
        sessionTokenField.setText(bm.getS3SessionToken() != null ? bm.getS3SessionToken() : "");

        populatingFromBookmark = false;
    }

    @Override
    public void applyToBookmark(GBookmark bm) {
        // Every field is read before any write, so the bookmark gets one consistent snapshot of
        // the form.
        String bucket = bucketField.getText();
        String accessKey = accessKeyField.getText();
        String secretKey = new String(secretKeyField.getPassword());
        String region = regionField.getText();
        String endpoint = endpointField.getText();
        String initialPath = initialPathField.getText();
        boolean temporary = AUTH_TEMPORARY.equals(authMethodCombo.getSelectedItem());
        String token = new String(sessionTokenField.getPassword());

        // Store bucket in hostname field
        bm.setHostname(bucket.isEmpty() ? null : bucket);
        bm.setS3AccessKey(accessKey.isEmpty() ? null : accessKey);
        // The secret goes through GBookmarkManager instead of a bookmark setter.
        GBookmarkManager.setPassword(bm, secretKey.isEmpty() ? null : secretKey);
        bm.setS3Region(region.isEmpty() ? null : region);
        bm.setS3EndpointUrl(endpoint.isEmpty() ? null : endpoint);
        bm.setHomePath(initialPath.isEmpty() ? null : initialPath);
        bm.setS3AuthMethod(temporary ? "session" : "basic");
        // A token is kept only in temporary mode and when non-empty; otherwise null is stored.
        bm.setS3SessionToken((temporary && !token.isEmpty()) ? token : null);
        bm.setProtocol(GBookmark.G_S3_PROTOCOL);
    }
}
