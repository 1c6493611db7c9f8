/*
 * Shows a form that creates a company record or, when the EDIT_MODE extra is set, edits the record
 * named by the CUST_ID extra. Edit mode locks the ID field and fills the form from the stored
 * record through loadCompanyData. saveCompany checks the fields, checks whether a record exists
 * for the ID, and writes the record. On success it logs an audit entry and calls
 * assignSupervisorRole, which gives the supervisor role to each of the company's mapped users
 * whose stored email matches the contact email.
 */
package com.mimebex.guardpatrol;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.Objects;

public class CompanyOnboardingActivity extends AppCompatActivity {
    private TextInputEditText etCustID, etName, etAddress, etContact, etPhone, etEmail;
    /**
     * Read once in onCreate. It decides both the duplicate check and the audit action in
     * saveCompany.
     */
    private boolean isEditMode = false;
    private String existingCustID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company_onboarding);

        etCustID = findViewById(R.id.et_cust_id);
        etName = findViewById(R.id.et_name);
        etAddress = findViewById(R.id.et_address);
        etContact = findViewById(R.id.et_contact_person);
        etPhone = findViewById(R.id.et_phone);
        etEmail = findViewById(R.id.et_email);

        Button btnSave = findViewById(R.id.btn_save);
        TextView tvTitle = findViewById(R.id.tv_title);

        TextInputLayout tilCustID = findViewById(R.id.til_cust_id);

        isEditMode = getIntent().getBooleanExtra("EDIT_MODE", false);
        if (isEditMode) {
            existingCustID = getIntent().getStringExtra("CUST_ID");
            etCustID.setText(existingCustID);
            if (tilCustID != null)
                tilCustID.setEnabled(false); // The customer ID is the record key and cannot be changed
            tvTitle.setText(R.string.edit_company);
            // The load is asynchronous, so anything typed before it returns is replaced by the
            // stored values.
            loadCompanyData();
        }

        btnSave.setOnClickListener(v -> saveCompany());
    }

    private void loadCompanyData() {
        FirebasePathHelper.getInfoRef(existingCustID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                Company company = snapshot.getValue(Company.class);
                // With no stored record, the form keeps only the ID.
                if (company != null) {
                    etName.setText(company.name);
                    etAddress.setText(company.streetAddress);
                    etContact.setText(company.contactPerson);
                    etPhone.setText(company.contactPhone);
                    etEmail.setText(company.contactEmail);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
    }

    private void saveCompany() {
        // The ID is trimmed and upper-cased before use, so " ab12cd " is checked and stored as
        // "AB12CD".
        String custID = (etCustID.getText() != null) ? etCustID.getText().toString().trim().toUpperCase() : "";
        String name = (etName.getText() != null) ? etName.getText().toString().trim() : "";
        String address = (etAddress.getText() != null) ? etAddress.getText().toString().trim() : "";
        String contact = (etContact.getText() != null) ? etContact.getText().toString().trim() : "";
        String phone = (etPhone.getText() != null) ? etPhone.getText().toString().trim() : "";
        String email = (etEmail.getText() != null) ? etEmail.getText().toString().trim() : "";

        if (custID.isEmpty() || name.isEmpty() || address.isEmpty() ||
                contact.isEmpty() || phone.isEmpty() || email.isEmpty()) {
            Toast.makeText(this, R.string.fields_blank_error, Toast.LENGTH_SHORT).show();
            return;
        }

        // The length is checked after trimming and must be exactly 6 characters of any kind.
        if (custID.length() != 6) {
            Toast.makeText(this, R.string.invalid_cust_id, Toast.LENGTH_SHORT).show();
            return;
        }

        // createdAt gets the current time on every save, including edits.
        Company company = new Company(custID, name, address, contact, phone, email, System.currentTimeMillis());

        // A new company may not take a customer ID that another company already holds.
        FirebasePathHelper.getInfoRef(custID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // In edit mode an existing record is expected and is overwritten. In add mode any
                // existing record stops the save.
                if (!isEditMode && snapshot.exists()) {
                    Toast.makeText(CompanyOnboardingActivity.this, "Company ID already in use", Toast.LENGTH_SHORT).show();
                    return;
                }
                // setValue replaces the whole record at this node with the new object.
                FirebasePathHelper.getInfoRef(custID).setValue(company)
                        .addOnSuccessListener(aVoid -> {
                            String action = isEditMode ? "EDIT_COMPANY" : "ONBOARD_COMPANY";
                            String details = (isEditMode ? "Updated " : "Created ") + name;
                            AuditLogger.log("Admin", action, details, custID);

                            // Now assign the supervisor role to the contact email
                            assignSupervisorRole(email, custID);

                            Toast.makeText(CompanyOnboardingActivity.this, "Company saved successfully", Toast.LENGTH_SHORT).show();
                            finish();
                        })
                        .addOnFailureListener(e -> Toast.makeText(CompanyOnboardingActivity.this, "Save failed: " + e.getMessage(), Toast.LENGTH_LONG).show());
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Toast.makeText(CompanyOnboardingActivity.this, "Save failed: " + error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void assignSupervisorRole(final String email, final String custID) {
        // Search for user in mapping by custID to find their UID
        FirebasePathHelper.getUserMappingRef().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot mappingSnapshot) {
                // Every mapping entry is scanned. Each entry whose custID equals the company's ID
                // starts a separate read of that user's record.
                for (DataSnapshot user : mappingSnapshot.getChildren()) {
                    String mappedCustID = user.child("custID").getValue(String.class);

                    if (Objects.equals(custID, mappedCustID)) {
                        String uid = user.getKey();
                        if (uid != null) {
                            // Promote the user if their email matches the contact email
                            FirebasePathHelper.getUsersRef(custID).child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot uSnap) {
                                    String uEmail = uSnap.child("email").getValue(String.class);
                                    // email cannot be empty after validation, and equalsIgnoreCase
                                    // returns false for a null stored email, so users with no
                                    // email are skipped. Letter case is ignored in the comparison.
                                    if (email.equalsIgnoreCase(uEmail)) {
                                        // Only the role child is written, and the user's other
                                        // fields stay as they are.
                                        uSnap.getRef().child("role").setValue("supervisor");
                                    }
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError error) {
                                }
                            });
                        }
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
    }
}
