// Open Measurement service script: plainest form, no measurement code.
