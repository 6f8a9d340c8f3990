Our scouts report heavier ships. Upgrade your towers: press 5 on a tower, then right to see the upgrade.
